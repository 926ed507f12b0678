/*
 * Keeps the lock screen armed while the lock_status preference equals ONN, ignoring case.
 * onStartCommand posts an ongoing notification and registers a single screen-off receiver; each
 * screen-off adds a full-screen overlay window holding a two-page ViewPager, unless one is already
 * attached. Page 0 has the wallpaper, clock, name and style photo. Page 1 is chosen by the first
 * non-empty key among is_Pattern, is_Keypad, is_Love and is_Photo_Passcode, the same order
 * showLock uses to load the password. The clock ticks only while the window shows; hideLock stops
 * both, and onDestroy also drops the receiver and the notification.
 */
package com.pelbelia.racecar.lockscreen.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.util.ImageUtils;
import com.pelbelia.racecar.lockscreen.util.Lock9View;
import com.pelbelia.racecar.lockscreen.util.PageTransformer;
import com.pelbelia.racecar.lockscreen.util.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Shows the lock screen as an overlay window each time the screen turns off, while lock_status is
 * "ONN". The first page shows the wallpaper, clock, name and style photo; sliding to the second
 * page unlocks, or asks for the saved password when one is set.
 */
public class LockScreenService extends Service {

    /**
     * Public so tests can look up the same notification; notify and cancel here both use this id.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Used both to create the channel on Android O and later and to build the notification.
     */
    private static final String CHANNEL_ID = "lock_screen";

    BroadcastReceiver screenOffReceiver;
    WindowManager windowManager;
    /**
     * Non-null exactly while the lock window is attached; showLock and hideLock test it so the
     * window is never added or removed twice.
     */
    ViewPager lockPager;
    TextView timeText, dateText;
    /**
     * The view that shakes after a wrong entry: the pattern view itself, or the pad's panel.
     */
    View passwordPanel;
    /**
     * Four dots mirroring enteredPin's length; null when the password page has no digit pad.
     */
    ImageView[] pinDots;
    String password;
    /**
     * Digits typed so far, at most four; emptied when the page is built, on erase, and after a
     * wrong entry.
     */
    String enteredPin = "";
    Handler clockHandler = new Handler();

    /**
     * Reschedules itself one second after each update; it is posted in showLock and removed in
     * hideLock, so it runs only while timeText and dateText belong to the attached page.
     */
    Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            updateClock();
            clockHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The preference is read on every start, so a start after the lock is switched off stops
        // the service instead of arming it.
        if (!PreferenceUtils.getString(this, "lock_status", "").equalsIgnoreCase("ONN")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        showNotification();
        // Created and registered once; later starts only refresh the notification.
        // ACTION_SCREEN_OFF reaches only receivers registered in code, hence registerReceiver.
        if (screenOffReceiver == null) {
            screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showLock();
                }
            };
            registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // start checks lock_status again.
        return START_STICKY;
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Lock screen is on")
                .setOngoing(true);
        // Ongoing, so the user cannot swipe it away; onDestroy cancels it by the same id.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Adds the lock window unless one already shows.
     */
    private void showLock() {
        if (lockPager != null) {
            return;
        }
        // The first non-empty key of the four wins, in the same order createPasswordPage uses to
        // pick the page, so the page shown and the value compared agree; "" means no password.
        password = PreferenceUtils.getString(this, "is_Pattern", "");
        if (password.length() == 0) {
            password = PreferenceUtils.getString(this, "is_Keypad", "");
        }
        if (password.length() == 0) {
            password = PreferenceUtils.getString(this, "is_Love", "");
        }
        if (password.length() == 0) {
            password = PreferenceUtils.getString(this, "is_Photo_Passcode", "");
        }

        // One bitmap backs both pages, so the password page shows the same possibly blurred
        // wallpaper.
        Bitmap wallpaper = loadWallpaper();
        final View lockPage = createLockPage(wallpaper);
        // createPasswordPage also resets pinDots, enteredPin and passwordPanel for this window.
        final View passwordPage = createPasswordPage();
        passwordPage.setBackground(new BitmapDrawable(getResources(), wallpaper));

        lockPager = new ViewPager(this);
        lockPager.setPageTransformer(false, new PageTransformer());
        // Both pages are built up front and serve as their own keys; destroyItem only detaches
        // them, so swiping back reuses the same views with their state.
        lockPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so an identity check is
                // enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = position == 0 ? lockPage : passwordPage;
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        lockPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Without a password the second page is empty and reaching it unlocks.
                if (position == 1 && password.length() == 0) {
                    hideLock();
                }
            }
        });

        // Apps may not add TYPE_PHONE windows from Android O on; TYPE_APPLICATION_OVERLAY takes
        // its place there.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Fills the screen, including the status bar area, and is translucent so the pages' own
        // backgrounds decide what shows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(lockPager, params);
        // Shows the time at once; clockTask then repeats every second.
        clockHandler.post(clockTask);
    }

    private void hideLock() {
        if (lockPager != null) {
            // The tick stops before the views go, so it never writes to a detached page.
            clockHandler.removeCallbacks(clockTask);
            windowManager.removeView(lockPager);
            // Clearing the field lets the next screen-off build a fresh window that rereads every
            // preference.
            lockPager = null;
        }
    }

    private Bitmap loadWallpaper() {
        Bitmap bitmap;
        // A saved wallpaper string is turned into a bitmap by ImageUtils.decodeBase64Bitmap; with
        // none saved, the bundled wb_1 drawable is used.
        String saved = PreferenceUtils.getString(this, "set_bit_wallpaper_all", null);
        if (saved != null) {
            bitmap = ImageUtils.decodeBase64Bitmap(saved);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wb_1);
        }
        // Zero, also the default, skips blurring and keeps the bitmap as loaded.
        float blurRadius = PreferenceUtils.getFloat(this, "lock_wallpaper_blur_radious", 0f);
        if (blurRadius != 0) {
            bitmap = ImageUtils.blurBitmap(this, bitmap, blurRadius);
        }
        return bitmap;
    }

    private View createLockPage(Bitmap wallpaper) {
        View page = LayoutInflater.from(this).inflate(R.layout.layout_lock_screen, null);
        page.findViewById(R.id.relLockBg).setBackground(new BitmapDrawable(getResources(), wallpaper));
        // Kept in fields because updateClock writes to them every second; each new lock page
        // replaces them.
        timeText = (TextView) page.findViewById(R.id.tv_Time);
        dateText = (TextView) page.findViewById(R.id.tv_date);

        // An empty or missing display_name shows "Slide to unlock" instead.
        String name = PreferenceUtils.getString(this, "display_name", "");
        ((TextView) page.findViewById(R.id.txt_LockName)).setText(name.length() != 0 ? name : "Slide to unlock");

        ImageView styleImage = (ImageView) page.findViewById(R.id.imgLockStyle);
        // lock_style_photo holds the name of a second key whose value is the photo string; if
        // either key is missing, the image is hidden.
        String photoKey = PreferenceUtils.getString(this, "lock_style_photo", null);
        String photo = photoKey == null ? null : PreferenceUtils.getString(this, photoKey, null);
        if (photo != null) {
            styleImage.setImageBitmap(ImageUtils.decodeBase64Bitmap(photo));
        } else {
            styleImage.setVisibility(View.GONE);
        }
        return page;
    }

    /**
     * The page that asks for the saved password: a pattern view or the matching digit pad, or an
     * empty page when no password is set.
     */
    private View createPasswordPage() {
        // Reset first so that pattern and blank pages leave no pad from an earlier window for
        // clearPin to touch.
        pinDots = null;
        enteredPin = "";
        if (PreferenceUtils.getString(this, "is_Pattern", "").length() != 0) {
            Lock9View patternView = new Lock9View(this);
            patternView.setCallBack(new Lock9View.PatternCallback() {
                @Override
                public void onPatternDrawn(String patternString) {
                    checkPassword(patternString);
                }
            });
            // The pattern view is itself what shakes after a wrong pattern.
            passwordPanel = patternView;
            return patternView;
        }
        int layout;
        int panelId;
        // The keypad, love and photo passcode pages share the four dots and the digit keys; they
        // differ only in layout and in which panel shakes.
        if (PreferenceUtils.getString(this, "is_Keypad", "").length() != 0) {
            layout = R.layout.fragment_keypad_lock;
            panelId = R.id.activity_keypad_login_pad_table_layout;
        } else if (PreferenceUtils.getString(this, "is_Love", "").length() != 0) {
            layout = R.layout.fragment_love_password;
            panelId = R.id.relLovePasscodeView;
        } else if (PreferenceUtils.getString(this, "is_Photo_Passcode", "").length() != 0) {
            layout = R.layout.fragment_ppasscode;
            panelId = R.id.relPPasscodeView;
        } else {
            // No password, so page 1 is blank, and reaching it unlocks through the page listener
            // in showLock.
            return new View(this);
        }
        View page = LayoutInflater.from(this).inflate(layout, null);
        passwordPanel = page.findViewById(panelId);
        pinDots = new ImageView[]{
                (ImageView) page.findViewById(R.id.pin_code_round1),
                (ImageView) page.findViewById(R.id.pin_code_round2),
                (ImageView) page.findViewById(R.id.pin_code_round3),
                (ImageView) page.findViewById(R.id.pin_code_round4)};
        clearPin();
        // enterValueIds is indexed by digit, so the key at index 7 types "7".
        for (int digit = 0; digit < ImageUtils.enterValueIds.length; digit++) {
            View key = page.findViewById(ImageUtils.enterValueIds[digit]);
            // The photo passcode pad has no 9.
            if (key == null) {
                continue;
            }
            // Copied into a final local so the listener can capture it.
            final String value = String.valueOf(digit);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fourth digit fills the last dot and triggers the check at once; e.g. 1,
                    // 2, 3, 5 against 1234 fills dots 0 to 3, then the check shakes the panel and
                    // empties them.
                    if (enteredPin.length() < 4) {
                        enteredPin += value;
                        pinDots[enteredPin.length() - 1].setBackgroundResource(R.drawable.pin_code_round_full);
                        if (enteredPin.length() == 4) {
                            checkPassword(enteredPin);
                        }
                    }
                }
            });
        }
        // Erase clears the whole entry, not one digit.
        page.findViewById(R.id.enter_value_erase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPin();
            }
        });
        return page;
    }

    /**
     * Plain string equality: a pattern string such as "1235" or a four-digit PIN must match the
     * saved value exactly.
     */
    private void checkPassword(String entered) {
        if (entered.equals(password)) {
            hideLock();
        } else {
            // A wrong entry shakes the active panel and empties the dots; the window stays.
            passwordPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            clearPin();
        }
    }

    private void clearPin() {
        enteredPin = "";
        // pinDots is null on pattern and blank pages, so only the typed text is cleared there.
        if (pinDots != null) {
            for (ImageView dot : pinDots) {
                dot.setBackgroundResource(R.drawable.pin_code_round_empty);
            }
        }
    }

    /**
     * Called every second by clockTask, and set_color is read on each tick. "hh" is the 12-hour
     * clock with no AM/PM marker, so 14:05 shows as "02:05".
     */
    public void updateClock() {
        Calendar c = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") String formattedTime = new SimpleDateFormat("hh:mm")
                .format(c.getTime());
        @SuppressLint("SimpleDateFormat") String formattedDate = new SimpleDateFormat("EEEE, MMMM d")
                .format(c.getTime());
        timeText.setText(formattedTime);
        dateText.setText(formattedDate);
        timeText.setTextColor(PreferenceUtils.getInt(this, "set_color", Color.WHITE));
        dateText.setTextColor(PreferenceUtils.getInt(this, "set_color", Color.WHITE));
    }

    @Override
    public void onDestroy() {
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
        // hideLock does nothing when no window is attached.
        hideLock();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }
}
