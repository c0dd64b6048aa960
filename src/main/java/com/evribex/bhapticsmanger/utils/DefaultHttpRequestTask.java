package com.evribex.bhapticsmanger.utils;

import android.os.AsyncTask;

/**
 * GETs params[0] + params[1] (url and query) off the main thread; the result is the body or null.
 */
public class DefaultHttpRequestTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        return HttpUtils.get(params[0] + params[1]);
    }
}
