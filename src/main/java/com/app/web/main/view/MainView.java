/*
 * The view side of MainPresenter; onLoadComplete follows each finished page.
 */
package com.app.web.main.view;

public interface MainView {

    void onLoadComplete();
}
