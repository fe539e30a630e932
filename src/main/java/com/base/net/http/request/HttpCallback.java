/*
 * Result of one HTTP request: the body text, or the IOException.
 */
package com.base.net.http.request;

import java.io.IOException;

public interface HttpCallback {

    void onSuccess(String body);

    void onFailure(IOException e);
}
