/*
 * Finds the onboarding layout's views by id and wires all their clicks in the constructor, so
 * nothing is left for a later binding pass. Skip and next both call finishOnboarding on the
 * activity set through setActivity. The arrows move the ViewPager one page either way. A click
 * before an activity is set does nothing.
 */
package com.ua.selvirex.wearcamera;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.ua.selvirex.wearcamera.ui.activity.InstructionActivity;

/**
 * Binding of R.layout.activity_instruction, written by hand as the data binding generator would. The
 * layout's clicks: skip and next finish the onboarding, the arrows move the pager by one page.
 */
public class InstructionActivityBinding extends ViewDataBinding {
    public final ViewPager viewPager;
    public final View skipButton;
    public final View backArrowButton;
    public final View nextArrowButton;
    public final View nextButton;

    private InstructionActivity mActivity;
    private InstructionViewModel mViewModel;

    public InstructionActivityBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        viewPager = root.findViewById(R.id.viewPager);
        skipButton = root.findViewById(R.id.skipButton);
        backArrowButton = root.findViewById(R.id.backArrowButton);
        nextArrowButton = root.findViewById(R.id.nextArrowButton);
        nextButton = root.findViewById(R.id.nextButton);

        // Skip and next share this one listener. It checks mActivity at click time, so setActivity
        // may come after construction.
        View.OnClickListener finish = v -> {
            if (mActivity != null) mActivity.finishOnboarding();
        };
        skipButton.setOnClickListener(finish);
        nextButton.setOnClickListener(finish);
        // ViewPager clamps the item to 0..count-1, so the back arrow on the first page and the
        // next arrow on the last page leave the pager where it is.
        backArrowButton.setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() - 1));
        nextArrowButton.setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() + 1));
    }

    public InstructionActivity getActivity() {
        return mActivity;
    }

    public void setActivity(InstructionActivity activity) {
        mActivity = activity;
    }

    public InstructionViewModel getViewModel() {
        return mViewModel;
    }

    public void setViewModel(InstructionViewModel viewModel) {
        mViewModel = viewModel;
    }

    /**
     * It returns false for every id, so the activity and the view model can only be set through
     * their setters.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    /**
     * This is empty because the constructor has already attached every listener and the layout has
     * no expressions to evaluate.
     */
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
