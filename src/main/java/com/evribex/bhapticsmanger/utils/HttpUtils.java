/*
 * URL-encoding helpers for query strings plus a blocking HTTP GET that reads the whole response
 * body as UTF-8 text. DefaultHttpClient builds its query with the map encoder.
 */
package com.evribex.bhapticsmanger.utils;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpUtils {

    public static final String TAG = LogUtils.makeLogTag(HttpUtils.class);

    /**
     * On UnsupportedEncodingException the value becomes an empty string; URLEncoder turns spaces
     * into "+".
     */
    static String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, "urlEncodeUTF8: " + e.getMessage(), e);

        }
        return "";
    }

    /**
     * Encodes each key and value separately and joins the pairs with "&" in map iteration order,
     * e.g. {a: "x y"} gives "a=x+y"; an empty map gives "".
     */
    public static String urlEncodeUTF8(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s",
                    urlEncodeUTF8(entry.getKey()),
                    urlEncodeUTF8(entry.getValue())
            ));
        }
        return sb.toString();
    }

    /**
     * Reads in 1024-char chunks until the end of the stream and returns the concatenated text; the
     * stream is left open for the caller.
     */
    public static String read(InputStream in) throws IOException {
        int size = 1024;
        int length = 0;
        char[] buffer = new char[size];
        StringBuilder builder = new StringBuilder();
        InputStreamReader reader;

        reader = new InputStreamReader(in, Charset.forName("UTF-8"));


        //if we receive more than one chunk of data, keep adding them to the stringbuilder
        while ((length = reader.read(buffer, 0, size)) > 0) {
            builder.append(buffer, 0, length);
        }

        return builder.toString();
    }

    /**
     * Blocks the calling thread and returns the body, or null on any failure, such as a malformed
     * URL, a connect timeout after 10 seconds, or an error status that makes getInputStream throw.
     */
    public static String get(String url) {
        String response = null;
        try {
            Log.d(TAG, "HttpUtils get : " + url);

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setConnectTimeout(10000);

            try {
                InputStream inputStream =  new BufferedInputStream(urlConnection.getInputStream());

                response = HttpUtils.read(inputStream);

                Log.d(TAG, "HttpUtils doInBackground : " + urlConnection.getResponseCode() +  ", " + urlConnection.getResponseMessage());
                Log.d(TAG, "HttpUtils response: " + response);
            } catch (Exception e){
                Log.e(TAG, "HttpUtils doInBackground: " + e.getMessage(), e);
                response = null;
            } finally {
                Log.d(TAG, "HttpUtils disconnect: ");
                urlConnection.disconnect();
            }
        }
        catch (Exception e) {
            Log.w(TAG, "HttpUtils exception: " + e.getMessage(), e );
        }

        return response;
    }
}
