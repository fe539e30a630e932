/*
 * Handles the result of an event-log post by only writing it to Logcat under the EventLog tag: the
 * body on success, the exception on failure.
 */
package com.app.web.main.presenter;

import android.util.Log;

import com.base.net.http.request.HttpCallback;

import java.io.IOException;

public class EventLogCallback implements HttpCallback {

    private final MainPresenter presenter;

    public EventLogCallback(MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(String body) {
        Log.d("EventLog", "answer: " + body);
    }

    @Override
    public void onFailure(IOException e) {
        Log.e("EventLog", "failed", e);
    }
}
