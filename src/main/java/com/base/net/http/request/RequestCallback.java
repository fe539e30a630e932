/*
 * Adapts OkHttp's asynchronous Callback to HttpCallback. Each result moves from OkHttp's worker
 * thread to the main thread of the request's context through a Handler, so the HttpCallback may
 * touch UI state.
 */
package com.base.net.http.request;

import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RequestCallback implements Callback {

    private final HttpRequest request;
    private final Handler handler;

    public RequestCallback(HttpRequest request) {
        this.request = request;
        // The Handler is made from the request's context at construction, so the request must
        // already carry a non-null context.
        this.handler = new Handler(request.context.getMainLooper());
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                request.callback.onFailure(e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read here on OkHttp's thread, before posting, since string() does blocking
        // I/O and the body can be read only once.
        final String body = response.body().string();
        handler.post(new Runnable() {
            @Override
            public void run() {
                request.callback.onSuccess(body);
            }
        });
    }
}
