package com.pelbelia.racecar.lockscreen.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP for the app list. The list's address comes from the "applist.url" system property,
 * by default the local app-list server.
 */
public class ApiClient {

    public static String getRequestUrl() {
        return System.getProperty("applist.url", "http://127.0.0.1:8080/app_list");
    }

    /**
     * Method 1 is GET, anything else POST. Returns the response body, or "" on any failure, which
     * the caller's JSON parse rejects.
     */
    public String request(String url, int method) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Method 1 is GET; every other value is POST.
            connection.setRequestMethod(method == 1 ? "GET" : "POST");
            // Connecting and reading each fail after 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 gives "", the same as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return and failures.
                connection.disconnect();
            }
        }
    }
}
