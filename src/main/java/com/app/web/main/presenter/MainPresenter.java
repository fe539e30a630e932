/*
 * Keeps its attached view as a Context too; attachView throws ClassCastException if the view isn't
 * a Context.
 */
package com.app.web.main.presenter;

import android.content.Context;

import com.android.mvp.library.base.BasePresenter;
import com.app.web.main.view.MainView;

public class MainPresenter extends BasePresenter<MainView> {

    public Context context;

    @Override
    public void attachView(MainView view) {
        super.attachView(view);
        context = (Context) view;
    }
}
