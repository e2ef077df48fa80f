/*
 * Holds the views of the tutorial's third page and three flags whose setters change visibility at
 * once. Each setter stores its flag and sets the matching views' visibility in the same call. The
 * getters therefore report what was last applied, and there is nothing pending for executeBindings
 * to do.
 */
package com.ua.selvirex.wearcamera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Binding of R.layout.tutorial_page_3, written by hand as the data binding generator would. Its
 * variables show or hide: the Bluetooth button (while Bluetooth is off), the watch list or the
 * "no watch found" text, and the progress bar while a refresh is running.
 */
public class Page3Binding extends ViewDataBinding {
    public final RecyclerView devices;
    public final View bluetooth;
    public final View instalCompanionText;
    public final View instalCompanion;
    public final View btnRefresh;
    private final View noDevicesTextView;
    private final View searchProgressBar;

    private boolean mBtEnabled;
    private boolean mWatchConnected;
    private boolean mShowNoDevicesFound;

    private Page3Binding(View root) {
        // Passes no binding component and zero observed local fields, which is why onFieldChange
        // has nothing to react to.
        super(null, root, 0);
        // The layout must contain each of these ids: a missing one leaves its field null, and the
        // setter that touches it throws a NullPointerException.
        devices = root.findViewById(R.id.devices);
        // The views carry the ids TutorialActivity.onClick switches on.
        bluetooth = root.findViewById(R.id.turnOnBluetoothButton);
        instalCompanionText = root.findViewById(R.id.infoButton);
        instalCompanion = root.findViewById(R.id.paidTwiceButton);
        btnRefresh = root.findViewById(R.id.refreshNodesButton);
        noDevicesTextView = root.findViewById(R.id.noDevicesTextView);
        searchProgressBar = root.findViewById(R.id.searchProgressBar);
    }

    public static Page3Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new Page3Binding(inflater.inflate(R.layout.tutorial_page_3, parent, attachToParent));
    }

    public boolean getBtEnabled() {
        return mBtEnabled;
    }

    public void setBtEnabled(boolean btEnabled) {
        mBtEnabled = btEnabled;
        // Example: setBtEnabled(false) shows the button; true hides it with GONE, so it takes no
        // space.
        bluetooth.setVisibility(btEnabled ? View.GONE : View.VISIBLE);
    }

    public boolean getWatchConnected() {
        return mWatchConnected;
    }

    public void setWatchConnected(boolean watchConnected) {
        mWatchConnected = watchConnected;
        // The list and the no-devices text are always opposite: false shows only the text.
        devices.setVisibility(watchConnected ? View.VISIBLE : View.GONE);
        noDevicesTextView.setVisibility(watchConnected ? View.GONE : View.VISIBLE);
    }

    public boolean getShowNoDevicesFound() {
        return mShowNoDevicesFound;
    }

    public void setShowNoDevicesFound(boolean showNoDevicesFound) {
        mShowNoDevicesFound = showNoDevicesFound;
        // true makes the progress bar visible; false removes it from the layout.
        searchProgressBar.setVisibility(showNoDevicesFound ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable ids are accepted here, so callers must use the typed setters above.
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
