/*
 * Looks up the main screen's views, makes two pairs of fields point at the same ambient views, and
 * sends refresh clicks to the ui.MainActivity set later. ActivityBindings.bind calls the static
 * inflate by reflection, looked up by the name "inflate" and a single LayoutInflater parameter.
 * setVariable accepts both the activity and view model ids, and anything else returns false.
 */
package com.ua.selvirex.wearcamera;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ua.selvirex.wearcamera.ui.MainActivity;

/**
 * Binding of R.layout.activity_main, the watch's main screen (ui.MainActivity and screens.MainActivity;
 * MainActivity.java looks the same views up by id). The two Kotlin versions name the ambient text and
 * icon differently (ambientText/ambientIcon, ambientStateText/ambientStateImage): both names are the
 * layout's one ambientTextView and ambientImageView. The refresh button reruns ui.MainActivity's
 * showMainFragments.
 */
public class ActivityMainBinding extends ViewDataBinding {

    public final FrameLayout contentLayout;
    public final LinearLayout errorLayout;
    public final TextView errorTextView;
    public final ImageView refreshButton;
    public final LinearLayout ambientLayout;
    public final TextView ambientText;
    public final ImageView ambientIcon;
    public final TextView ambientStateText;
    public final ImageView ambientStateImage;

    private MainActivity mActivity;
    private MainViewModel mViewModel;

    public ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        // A count of 0 means no observed fields, so the empty lifecycle overrides lose nothing.
        super(bindingComponent, root, 0);
        contentLayout = root.findViewById(R.id.contentLayout);
        errorLayout = root.findViewById(R.id.errorLayout);
        errorTextView = root.findViewById(R.id.errorTextView);
        refreshButton = root.findViewById(R.id.refreshButton);
        ambientLayout = root.findViewById(R.id.ambientLayout);
        ambientText = root.findViewById(R.id.ambientTextView);
        ambientIcon = root.findViewById(R.id.ambientImageView);
        // These are aliases, not separate views: ambientStateText is the same object as
        // ambientText, so a change through either name affects the one ambientTextView.
        ambientStateText = ambientText;
        // Likewise, ambientStateImage and ambientIcon both refer to the single ambientImageView.
        ambientStateImage = ambientIcon;
        setRootTag(root);

        // Clicks before setActivity are dropped.
        refreshButton.setOnClickListener(v -> {
            // Until setActivity has run, the activity is null and refresh clicks are ignored.
            if (mActivity != null) mActivity.showMainFragments();
        });
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and no binding component. Renaming this method or changing its
        // parameter breaks ActivityBindings.bind at runtime, because the lookup is by name.
        return new ActivityMainBinding(null, inflater.inflate(R.layout.activity_main, null, false));
    }

    public MainActivity getActivity() {
        return mActivity;
    }

    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }

    public MainViewModel getViewModel() {
        return mViewModel;
    }

    public void setViewModel(MainViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.activity) {
            // The value is cast to ui.MainActivity, so passing any other type throws
            // ClassCastException.
            setActivity((MainActivity) variable);
            return true;
        }
        if (variableId == BR.viewModel) {
            // Likewise, the value must be a MainViewModel or the cast throws.
            setViewModel((MainViewModel) variable);
            return true;
        }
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
