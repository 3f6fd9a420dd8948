/*
 * Volley error callback whose onError body is empty, so every reported error is dropped.
 */
package com.alroto.android.starzcommon.downloads;

import com.android.volley.VolleyError;

import app.api.RequestManager;

public class ErrorListener implements RequestManager.ErrorCallback {
    @Override
    public void onError(VolleyError volleyError) {
    }
}
