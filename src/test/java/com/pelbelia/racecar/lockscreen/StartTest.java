/*
 * A single test: the package's launch intent resolves to SettingActivity, which, when built from
 * that intent, shows the wallpaper, lock style, password style and colour rows and the lock
 * switch, and asks for READ_PHONE_STATE.
 */
package com.pelbelia.racecar.lockscreen;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.pelbelia.racecar.lockscreen.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSettingsWithItsRowsAndAsksForPhoneState() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the launcher activity declared in the manifest, so this
        // checks the manifest entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.ll_setWall, R.id.ll_setLockStyle, R.id.ll_setPasswordStyle,
                R.id.ll_SetColor, R.id.switches_lock}) {
            // isShown needs the view and all its ancestors to be visible.
            assertTrue(activity.findViewById(id).isShown());
        }
        // Only the first permission of the most recent request is checked.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
