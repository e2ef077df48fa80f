/*
 * Maps the licensing layout's views into fields once through mapBindings. Click listeners are
 * attached on the next executeBindings after construction or invalidateAll. Each listener carries
 * a numeric source id that comes back into onClick. onClick sends retry to startLicenseCheck and
 * buy to the store page; every other id calls finish. Clicks do nothing until an activity is set,
 * either through setActivity or through setVariable with BR.activity.
 */
package com.ua.selvirex.wearcamera;

import android.content.Intent;
import android.net.Uri;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ua.selvirex.wearcamera.ui.activity.LicensingActivity;

/**
 * Binding of R.layout.activity_licensing (as the data binding generator writes it): the status text and the
 * four buttons; retry runs the check again, cancel and ok close the screen, buy opens the store page.
 */
public class LicensingActivityBinding extends ViewDataBinding implements OnClickListener.Listener {

    /**
     * Maps each layout id to its slot in the array that mapBindings fills. Slot 0 is the root,
     * which is why six slots are requested.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.statusText, 1);
        sViewsWithIds.put(R.id.cancelButton, 2);
        sViewsWithIds.put(R.id.retryButton, 3);
        sViewsWithIds.put(R.id.buyButton, 4);
        sViewsWithIds.put(R.id.okButton, 5);
    }

    public final TextView statusText;
    public final Button cancelButton;
    public final Button retryButton;
    public final Button buyButton;
    public final Button okButton;

    private LicensingActivity mActivity;
    private LicensingViewModel mViewModel;
    /**
     * It starts dirty, so the first executeBindings attaches the listeners.
     */
    private long mDirtyFlags = 0x1L;

    public LicensingActivityBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }

    private LicensingActivityBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        statusText = (TextView) bindings[1];
        cancelButton = (Button) bindings[2];
        retryButton = (Button) bindings[3];
        buyButton = (Button) bindings[4];
        okButton = (Button) bindings[5];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        requestRebind();
    }

    @Override
    public void onClick(int sourceId, View view) {
        LicensingActivity activity = mActivity;
        if (activity == null) {
            return;
        }
        // The ids match the slots in sViewsWithIds: 3 is retry and 4 is buy, while 2 (cancel) and
        // 5 (ok) fall through to finish.
        if (sourceId == 3) {
            activity.startLicenseCheck();
        } else if (sourceId == 4) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            activity.finish();
        }
    }

    public void setActivity(LicensingActivity activity) {
        mActivity = activity;
    }

    public LicensingActivity getActivity() {
        return mActivity;
    }

    public void setViewModel(LicensingViewModel viewModel) {
        mViewModel = viewModel;
    }

    public LicensingViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.activity) {
            setActivity((LicensingActivity) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are read and cleared under the lock, so an invalidateAll that runs
            // meanwhile is not lost. The listener work then happens outside the lock.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // 0x1 is the only flag. Each time it is set, all four buttons get new listeners.
        if ((dirtyFlags & 0x1L) != 0) {
            cancelButton.setOnClickListener(new OnClickListener(this, 2));
            retryButton.setOnClickListener(new OnClickListener(this, 3));
            buyButton.setOnClickListener(new OnClickListener(this, 4));
            okButton.setOnClickListener(new OnClickListener(this, 5));
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Marks everything dirty and asks for a rebind, so the listeners are attached again on
            // the next pass.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
