/*
 * Asks for Android runtime permissions and reports the outcome through two abstract callbacks
 * keyed by request code. A request first filters out permissions already held. If none remain, it
 * calls onPermissionGranted at once; otherwise the system dialog is shown and
 * onRequestPermissionsResult chooses between granted and denied. On denial it also shows a
 * snackbar linking to the app's settings screen before calling onPermissionDenied.
 */
package com.pelbelia.racecar.lockscreen.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelbelia.racecar.lockscreen.R;

import java.util.ArrayList;
import java.util.List;

abstract public class PermissionActivity extends AppCompatActivity {
	/**
	 * In this method, your permission granted code work
	 * @param requestCode
	 */
	public abstract void onPermissionGranted(int requestCode);
	/**
	 * In this method, your permission not granted code work
	 * @param requestCode
	 */
	public abstract void onPermissionDenied(int requestCode);
	
	/**
	 * Request storage permission to read and write
	 */
	public void requestStoragePermission() {
		String[] permissions = new String[] { 
			Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE
		};
		// Request code 200 comes back unchanged in the callbacks, so subclasses can tell this
		// request apart.
		checkAndRequestPermissions(permissions, 200);
	}

	/**
	 * Request permission to read phone state
	 */
	public void requestPhoneStatePermission() {
		String[] permissions = new String[] { 
            Manifest.permission.READ_PHONE_STATE
        };
		// Code 300 marks the phone state request in both callbacks.
		checkAndRequestPermissions(permissions, 300);
	}
	
	/**
	 * Request the permissions that are not granted yet, or report them as granted
	 * @param permissions
	 * @param requestCode
	 */
	public void checkAndRequestPermissions(String[] permissions, int requestCode) {
		int result = 0;
		String[] ungrantedPermissions = filterUngrantedPermissions(permissions);

		// When every permission is already held, no dialog is shown and the grant callback runs
		// before this method returns.
		if(ungrantedPermissions.length == 0){
			onPermissionGranted(requestCode);
			return;
		}

		boolean hasRationale = false;
		for (String per: ungrantedPermissions) {
			// checkSelfPermission gives 0 for granted and -1 for denied, so over this ungranted
			// list the sum ends below zero, e.g. -2 for two entries.
			result += ContextCompat.checkSelfPermission(this, per);

			if (!hasRationale && !ActivityCompat.shouldShowRequestPermissionRationale(this, per))
				hasRationale = false;
			else
				hasRationale = true;
		}

		// Only the ungranted subset is requested, so the result arrays match that subset rather
		// than the caller's array.
		if (result != 0 && !hasRationale)
			ActivityCompat.requestPermissions(this, ungrantedPermissions, requestCode);
		else if(result != 0 && hasRationale)
			ActivityCompat.requestPermissions(this, ungrantedPermissions, requestCode);
		else
			onPermissionGranted(requestCode);
	}

	public String[] filterUngrantedPermissions(String[] permissions) {
		List<String> ungrantedPermissions = new ArrayList<>();

		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED)
				ungrantedPermissions.add(permissions[i]);
		}


		// Keeps the caller's order; an empty input yields an empty array.
		return ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int unregistered = 0;
		// Granted is 0 and denied is -1, so a zero sum means all were granted; [0, -1] sums to -1
		// and takes the denied path.
		for (int gr : grantResults)
			unregistered += gr;

		// An empty result array, as when the request is interrupted, counts as denied.
		if (grantResults.length > 0 && unregistered == 0) 
			onPermissionGranted(requestCode);
		else {
			try{
				// Offer to open the app's settings to grant the permission manually
				Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
					getString(R.string.runtime_permission_msg),
					Snackbar.LENGTH_LONG).setAction(getString(R.string.SETTING),


					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The package: URI opens this app's own details page in system
							// settings.
							intent.setData(Uri.parse("package:" + getPackageName()));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(intent);
						}
					}).setActionTextColor(Color.GREEN);

			TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			snackbarText.setTextColor(Color.CYAN);
			snackbar.show();

			}catch (Exception e){
				e.printStackTrace();
			}
			// Runs after the snackbar even if building it threw, so subclasses always hear of the
			// denial.
			onPermissionDenied(requestCode);
		}
	}
}
