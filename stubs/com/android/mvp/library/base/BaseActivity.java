// Stand-in for the MVP library's BaseActivity (not served here): sets the layout, then the view's setup.
package com.android.mvp.library.base;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity<V, P extends BasePresenter<V>> extends Activity {

    private P presenter;

    public abstract int getLayoutId();

    public abstract void setupWebView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setupWebView();
    }

    @SuppressWarnings("unchecked")
    public void setPresenter(P presenter) {
        this.presenter = presenter;
        presenter.attachView((V) this);
    }

    public P getPresenter() {
        return presenter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }
}
