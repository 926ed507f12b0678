/*
 * Adapts a JSONArray of app records for a list. getCount and getItem read the array directly, and
 * getView fills a recycled or newly inflated row from the entry at that position, loading the icon
 * through the shared ImageLoader instance.
 */
package com.pelbelia.racecar.lockscreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelbelia.racecar.lockscreen.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per entry of the app list: its icon (from icon_url), app_name and package_name.
 */
public class AdAppAdapter extends BaseAdapter {

    private Context context;
    /**
     * Read on every call rather than copied, so the row count follows the array's current length.
     */
    private JSONArray apps;

    public AdAppAdapter(Context context, JSONArray apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null, rather than throwing, for an index out of range or an entry
        // that is not an object.
        return apps.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The parent supplies the layout params, but attachToRoot is false because the list
            // adds the row itself.
            row = LayoutInflater.from(context).inflate(R.layout.row_ad_app, parent, false);
        }
        JSONObject app = apps.optJSONObject(position);
        ((TextView) row.findViewById(R.id.txtAdAppTitle)).setText(app.optString("app_name"));
        ((TextView) row.findViewById(R.id.txtAdAppPackage)).setText(app.optString("package_name"));
        // Called on every bind, so a recycled row gets this entry's icon; optString gives "" when
        // icon_url is absent.
        ImageLoader.getInstance().displayImage(app.optString("icon_url"), (ImageView) row.findViewById(R.id.imgAdAppIcon));
        return row;
    }
}
