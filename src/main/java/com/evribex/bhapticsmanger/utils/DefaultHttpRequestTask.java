/*
 * AsyncTask whose background step joins its first two arguments, hands them to HttpUtils.get and
 * returns the result.
 */
package com.evribex.bhapticsmanger.utils;

import android.os.AsyncTask;

/** GETs url + query off the main thread. */
public class DefaultHttpRequestTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        // Needs at least two params; they are concatenated with nothing between them.
        return HttpUtils.get(params[0] + params[1]);
    }
}
