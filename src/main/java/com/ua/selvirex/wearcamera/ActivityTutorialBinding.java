/*
 * Looks up the tutorial's pager, tabs and buttons, and wires the three clicks in the constructor.
 * The view model is held but no click uses it. No variable ids are accepted, and the lifecycle
 * overrides are empty.
 */
package com.ua.selvirex.wearcamera;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

/**
 * Binding of R.layout.activity_tutorial, written by hand as the data binding generator would. The
 * layout's clicks: the arrows move the pager by one page; next ends the tutorial as back does.
 */
public class ActivityTutorialBinding extends ViewDataBinding {
    public final ViewPager2 viewPager;
    public final TabLayout tabLayout;
    public final View backArrowButton;
    public final View nextArrowButton;
    public final TextView nextButton;

    private WearBaseViewModel mViewModel;

    public ActivityTutorialBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        viewPager = root.findViewById(R.id.viewPager);
        tabLayout = root.findViewById(R.id.tabLayout);
        backArrowButton = root.findViewById(R.id.backArrowButton);
        nextArrowButton = root.findViewById(R.id.nextArrowButton);
        nextButton = root.findViewById(R.id.nextButton);

        // For example, on page 0 this asks for item -1. ViewPager2 clamps the index into range, so
        // the pager stays on the first page.
        backArrowButton.setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() - 1));
        // On the last page, current+1 is clamped the same way, so the pager stays put.
        nextArrowButton.setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() + 1));
        // The cast requires the view's context to be an Activity. Going back is how "next" ends
        // the tutorial.
        nextButton.setOnClickListener(v -> ((Activity) v.getContext()).onBackPressed());
    }

    public WearBaseViewModel getViewModel() {
        return mViewModel;
    }

    public void setViewModel(WearBaseViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every id returns false, so nothing can be bound by variable.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
