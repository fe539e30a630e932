// Stand-in for the MVP library's BasePresenter (not served here): holds the attached view.
package com.android.mvp.library.base;

public class BasePresenter<V> {

    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
