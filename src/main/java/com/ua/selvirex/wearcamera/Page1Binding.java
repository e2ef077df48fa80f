package com.ua.selvirex.wearcamera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/** Binding of R.layout.tutorial_page_1 (a page with no variables), written by hand as the generator would. */
public class Page1Binding implements ViewBinding {
    private final View rootView;

    private Page1Binding(View rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public View getRoot() {
        return rootView;
    }

    public static Page1Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new Page1Binding(inflater.inflate(R.layout.tutorial_page_1, parent, attachToParent));
    }
}
