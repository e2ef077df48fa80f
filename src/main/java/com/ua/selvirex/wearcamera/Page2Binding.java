package com.ua.selvirex.wearcamera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/** Binding of R.layout.tutorial_page_2 (a page with no variables), written by hand as the generator would. */
public class Page2Binding implements ViewBinding {
    private final View rootView;

    private Page2Binding(View rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public View getRoot() {
        return rootView;
    }

    public static Page2Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new Page2Binding(inflater.inflate(R.layout.tutorial_page_2, parent, attachToParent));
    }
}
