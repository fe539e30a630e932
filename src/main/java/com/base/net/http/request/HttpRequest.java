/*
 * Builds an OkHttp Request from a method, a URL, optional headers and, for POST only, form-encoded
 * params. The context and callback are kept beside the request for RequestCallback. The static
 * client is shared and can be replaced, which the tests do.
 */
package com.base.net.http.request;

import android.content.Context;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpRequest {

    public static OkHttpClient client = new OkHttpClient();

    public Context context;
    public HttpCallback callback;
    public Request okRequest;

    public HttpRequest(Context context, String method, String url, Map<String, String> params,
                       Map<String, String> headers, HttpCallback callback) {
        this.context = context;
        this.callback = callback;
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            builder.headers(Headers.of(headers));
        }
        FormBody.Builder form = null;
        // Only POST gets a form body, and params must then be non-null. Other methods get a null
        // body, because OkHttp rejects a null body for POST and any body for GET.
        if ("POST".equals(method)) {
            form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        okRequest = builder.method(method, form == null ? null : form.build()).build();
    }
}
