/*
 * Static helpers and shared state for the lock screen. It holds resource ID tables for wallpapers,
 * style tops and masks, and keypad digits, plus the app list that AdAppsLoader fills. The image
 * helpers downscale and blur a bitmap with RenderScript, and encode a bitmap to Base64 PNG or
 * decode it back. The remaining helpers clear the four lock-type preference flags, check for an
 * active connected network and cancel the lock-screen notification.
 */
package com.pelbelia.racecar.lockscreen.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;

import com.pelbelia.racecar.lockscreen.R;
import com.pelbelia.racecar.lockscreen.service.LockScreenService;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;

public class ImageUtils {

    /**
     * Null until an AdAppsLoader run succeeds. It is then written from that task's background
     * thread.
     */
    public static JSONArray appList = null;
    public static String developerUrl = "https://play.google.com/store/apps/developer?id=Example+Developer";

    /**
     * Twenty drawables, indexed 0 to 19.
     */
    public static Integer[] wallpaperIds = {
            R.drawable.wb_1,
            R.drawable.wb_2,
            R.drawable.wb_3,
            R.drawable.wb_4,
            R.drawable.wb_5,
            R.drawable.wb_6,
            R.drawable.wb_7,
            R.drawable.wb_8,
            R.drawable.wb_9,
            R.drawable.wb_10,
            R.drawable.wb_11,
            R.drawable.wb_12,
            R.drawable.wb_13,
            R.drawable.wb_14,
            R.drawable.wb_15,
            R.drawable.wb_16,
            R.drawable.wb_17,
            R.drawable.wb_18,
            R.drawable.wb_19,
            R.drawable.wb_20
    };

    /**
     * Index 0 and index 1 both hold style_top_1, so for n from 1 to 29, index n gives style_top_n;
     * 30 entries in all.
     */
    public static Integer[] styleTopIds = {
            R.drawable.style_top_1,
            R.drawable.style_top_1, R.drawable.style_top_2,
            R.drawable.style_top_3, R.drawable.style_top_4,
            R.drawable.style_top_5, R.drawable.style_top_6,
            R.drawable.style_top_7, R.drawable.style_top_8,
            R.drawable.style_top_9, R.drawable.style_top_10,
            R.drawable.style_top_11, R.drawable.style_top_12,
            R.drawable.style_top_13, R.drawable.style_top_14,
            R.drawable.style_top_15, R.drawable.style_top_16,
            R.drawable.style_top_17, R.drawable.style_top_18,
            R.drawable.style_top_19, R.drawable.style_top_20,
            R.drawable.style_top_21, R.drawable.style_top_22,
            R.drawable.style_top_23, R.drawable.style_top_24,
            R.drawable.style_top_25, R.drawable.style_top_26,
            R.drawable.style_top_27, R.drawable.style_top_28,
            R.drawable.style_top_29
    };

    /**
     * Laid out like styleTopIds, so the same index n gives style_top_n there and style_mask_n
     * here.
     */
    public static Integer[] styleMaskIds = {
            R.drawable.style_mask_1,
            R.drawable.style_mask_1, R.drawable.style_mask_2,
            R.drawable.style_mask_3, R.drawable.style_mask_4,
            R.drawable.style_mask_5, R.drawable.style_mask_6,
            R.drawable.style_mask_7, R.drawable.style_mask_8,
            R.drawable.style_mask_9, R.drawable.style_mask_10,
            R.drawable.style_mask_11, R.drawable.style_mask_12,
            R.drawable.style_mask_13, R.drawable.style_mask_14,
            R.drawable.style_mask_15, R.drawable.style_mask_16,
            R.drawable.style_mask_17, R.drawable.style_mask_18,
            R.drawable.style_mask_19, R.drawable.style_mask_20,
            R.drawable.style_mask_21, R.drawable.style_mask_22,
            R.drawable.style_mask_23, R.drawable.style_mask_24,
            R.drawable.style_mask_25, R.drawable.style_mask_26,
            R.drawable.style_mask_27, R.drawable.style_mask_28,
            R.drawable.style_mask_29
    };

    /**
     * Index i holds enter_value_i, so a digit 0 to 9 can be used directly as the index.
     */
    public static Integer[] enterValueIds = {
            R.id.enter_value_0,
            R.id.enter_value_1, R.id.enter_value_2,
            R.id.enter_value_3, R.id.enter_value_4,
            R.id.enter_value_5, R.id.enter_value_6,
            R.id.enter_value_7, R.id.enter_value_8,
            R.id.enter_value_9
    };

    /**
     * Same contents and order as styleTopIds.
     */
    public static Integer[] styleThumbIds = {
            R.drawable.style_top_1,
            R.drawable.style_top_1, R.drawable.style_top_2,
            R.drawable.style_top_3, R.drawable.style_top_4,
            R.drawable.style_top_5, R.drawable.style_top_6,
            R.drawable.style_top_7,  R.drawable.style_top_8,
            R.drawable.style_top_9,  R.drawable.style_top_10,
            R.drawable.style_top_11, R.drawable.style_top_12,
            R.drawable.style_top_13, R.drawable.style_top_14,
            R.drawable.style_top_15, R.drawable.style_top_16,
            R.drawable.style_top_17, R.drawable.style_top_18,
            R.drawable.style_top_19, R.drawable.style_top_20,
            R.drawable.style_top_21, R.drawable.style_top_22,
            R.drawable.style_top_23, R.drawable.style_top_24,
            R.drawable.style_top_25, R.drawable.style_top_26,
            R.drawable.style_top_27, R.drawable.style_top_28,
            R.drawable.style_top_29
    };

    /**
     * Returns a blurred copy at 30% of the input size, or null if any step throws, including on a
     * null input. The radius goes straight to ScriptIntrinsicBlur, which accepts only values above
     * 0 and up to 25; anything else throws and so yields null. The RenderScript objects are
     * destroyed either way.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        Bitmap outBitmap = null;
        RenderScript rs = null;
        ScriptIntrinsicBlur theIntrinsic = null;
        Allocation tmpIn = null;
        Allocation tmpOut = null;
        try {
            // Example: a 1080x1920 input gives 324x576 after rounding.
            float widthAdj = bitmap.getWidth() * 0.3f;
            float heightAdj = bitmap.getHeight() * 0.3f;
            outBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(widthAdj),
                    Math.round(heightAdj), false);
            // Output bitmap for the blur. Below API 17 the intrinsic stays null, so no blur runs
            // and the copy back returns the scaled pixels unchanged.
            Bitmap blurredBitmap = Bitmap.createBitmap(outBitmap);

            rs = RenderScript.create(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // U8_4 is four unsigned bytes per pixel, the layout of ARGB_8888 bitmaps.
                theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            }
            tmpIn = Allocation.createFromBitmap(rs, outBitmap);
            tmpOut = Allocation.createFromBitmap(rs, blurredBitmap);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (theIntrinsic != null) {
                    theIntrinsic.setRadius(radius);
                    theIntrinsic.setInput(tmpIn);
                    theIntrinsic.forEach(tmpOut);
                }
            }

            // Moves the blurred pixels from the RenderScript allocation back into the Java bitmap.
            tmpOut.copyTo(blurredBitmap);
            outBitmap = blurredBitmap;
        } catch (Exception e) {
            // Any failure gives null, so callers must check the result.
            outBitmap = null;
        } finally {
            if (tmpIn != null) tmpIn.destroy();
            if (tmpOut != null) tmpOut.destroy();
            if (theIntrinsic != null) theIntrinsic.destroy();
            if (rs != null) rs.destroy();
        }
        return outBitmap;
    }

    /**
     * Returns null for a string that is not Base64 of a decodable image, malformed Base64 included.
     */
    public static Bitmap decodeBase64Bitmap(String s) {
        byte[] decodedBytes;
        try {
            // Base64.decode throws IllegalArgumentException on bad padding or characters.
            decodedBytes = Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // BitmapFactory returns null when the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks. decodeBase64Bitmap decodes with the same flag, so the
        // two round-trip.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Writes an empty string to each of the four lock-type keys rather than removing them.
     */
    public static void clearLockFlags(Context context) {
        PreferenceUtils.putString(context, "is_Keypad", "");
        PreferenceUtils.putString(context, "is_Photo_Passcode", "");
        PreferenceUtils.putString(context, "is_Pattern", "");
        PreferenceUtils.putString(context, "is_Love", "");
    }

    /**
     * False when there is no active network, or when the active one is not connected.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void hideLockNotification(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Cancels by LockScreenService's notification ID. NotificationManager ignores the call if
        // that notification is not shown.
        notificationManager.cancel(LockScreenService.NOTIFICATION_ID);
    }
}
