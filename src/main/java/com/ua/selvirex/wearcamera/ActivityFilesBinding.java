/*
 * Holds the gallery layout's views and routes its three button clicks to a
 * ui.activity.MainActivity and a FilesViewModel that are set after construction. The constructor
 * looks up the views by id, tags the root and attaches the listeners. Until both setters have run,
 * grid and list clicks do nothing, and menu clicks need the activity. setVariable accepts only
 * BR.activity, so the view model can only arrive through setViewModel. The binding lifecycle
 * overrides are empty because no observable fields are tracked.
 */
package com.ua.selvirex.wearcamera;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ua.selvirex.wearcamera.ui.activity.MainActivity;

/**
 * Binding of R.layout.activity_files, the gallery. The layout's clicks: grid and list store the mode
 * in the view model and hand its span count to the activity; the menu button opens the popup menu.
 */
public class ActivityFilesBinding extends ViewDataBinding {

    public final RecyclerView recyclerView;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final ImageView gridButton;
    public final ImageView listButton;
    public final ImageView menuButton;

    private MainActivity mActivity;
    private FilesViewModel mViewModel;

    public ActivityFilesBinding(DataBindingComponent bindingComponent, View root) {
        // A count of 0 means this binding observes no fields, which matches the onFieldChange that
        // always returns false.
        super(bindingComponent, root, 0);
        recyclerView = root.findViewById(R.id.recyclerView);
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        gridButton = root.findViewById(R.id.gridButton);
        listButton = root.findViewById(R.id.listButton);
        menuButton = root.findViewById(R.id.menuButton);
        // Tags the root view with this binding so the binding can be found again from the view.
        setRootTag(root);

        // Clicks before setActivity and setViewModel are dropped.
        gridButton.setOnClickListener(v -> setListMode(false));
        listButton.setOnClickListener(v -> setListMode(true));
        menuButton.setOnClickListener(v -> {
            if (mActivity != null) mActivity.menuButtonClick(v);
        });
    }

    /**
     * The mode is stored before the span count is read, so the count reflects the new mode. For
     * example, a list click calls setListMode(true) and then hands spanCount() to the activity.
     */
    private void setListMode(boolean listMode) {
        if (mActivity == null || mViewModel == null) return;
        mViewModel.setListMode(listMode);
        mActivity.updateSpanCount(mViewModel.spanCount());
    }

    public MainActivity getActivity() {
        return mActivity;
    }

    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }

    public FilesViewModel getViewModel() {
        return mViewModel;
    }

    public void setViewModel(FilesViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // A BR.viewModel id falls through to false, so the view model is never set from here.
        if (variableId == BR.activity) {
            setActivity((MainActivity) variable);
            return true;
        }
        return false;
    }

    /**
     * Left empty because the views are filled from code rather than by binding expressions.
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
