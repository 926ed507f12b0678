/*
 * Fetches the app list from ApiClient's request URL on a background thread and parses the reply as
 * JSON. On success it stores the "app_list" array in the shared static ImageUtils.appList and
 * starts an image load for each entry's "icon_url". When the task ends, onPostExecute calls
 * onAppListLoaded on the UI thread as a hook for subclasses. The background result is always null,
 * so callers read ImageUtils.appList rather than the argument.
 */
package com.pelbelia.racecar.lockscreen.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AdAppsLoader extends AsyncTask<String, String, String> {

    private ApiClient apiClient = new ApiClient();
    /**
     * Static, so every new loader reassigns it for all instances.
     */
    private  static String requestUrl;
    private ImageLoader imageLoader;

    public AdAppsLoader() {
        requestUrl = ApiClient.getRequestUrl();
        imageLoader = ImageLoader.getInstance();
    }

    protected void onAppListLoaded(String result) {

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String jsonStr = apiClient.request(requestUrl, 1);
        JSONObject data = null;
        try {
            data = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // A reply that failed to parse counts as failure (0). A missing "success" key throws
            // JSONException, which is caught below.
            int success = data != null ? data.getInt("success") : 0;
            if (success == 1) {
                // Replaced only on success. A failed run keeps whatever list an earlier run
                // stored.
                ImageUtils.appList = data.getJSONArray("app_list");
                for (int i = 0; i < ImageUtils.appList.length(); i++) {
                    JSONObject app = ImageUtils.appList.getJSONObject(i);
                    String iconUrl = app.getString("icon_url");
                    // Preloads the icon; the result is not needed here
                    imageLoader.loadImage(iconUrl, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Always null, so onAppListLoaded always receives null.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        onAppListLoaded(s);
    }
}
