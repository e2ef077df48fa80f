/*
 * Wires the first-setup screen's views to click handling through Android data binding. The
 * constructor maps the inflated view tree into a fourteen-slot array, hands the typed views to the
 * superclass, and creates six OnClickListener instances that all call back into onClick with
 * source ids 1 to 6. executeBindings attaches those listeners to the button and layouts when the
 * 0x4 dirty bit is set, which the constructor and invalidateAll arrange. Each click reads the
 * current activity at click time, so setActivity only has to store it, and every handler does
 * nothing while no activity is set.
 */
package com.ua.selvirex.wearcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.ua.selvirex.wearcamera.ui.activity.FirstSetupActivity;

import java.util.Arrays;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public class FirstSetupBinding extends ActivityFirstSetupBinding implements OnClickListener.Listener {

    // views with ids
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.toolbar, 7);
        sViewsWithIds.put(R.id.licensingStatusTextView, 8);
        sViewsWithIds.put(R.id.licensingCheckBox, 9);
        sViewsWithIds.put(R.id.drawOverlayCheckBox, 10);
        sViewsWithIds.put(R.id.permissionsCheckBox, 11);
        sViewsWithIds.put(R.id.storageFolderTextView, 12);
        sViewsWithIds.put(R.id.storageFolderCheckBox, 13);
    }

    // listeners
    public final View.OnClickListener mYoutubeClickListener;

    public final View.OnClickListener mPermissionClickListener;

    public final View.OnClickListener mStorageClickListener;

    public final View.OnClickListener mOverlayClickListener;

    public final View.OnClickListener mNextClickListener;

    public final View.OnClickListener mMarketClickListener;

    /**
     * Pending-rebind bits guarded by this object's monitor: 0x4 means the listeners must be
     * attached and 0x2 records an activity change. Starting at -1 sets every bit until the
     * constructor narrows it to 0x4.
     */
    public long mDirtyFlags = -1L;

    public FirstSetupBinding(DataBindingComponent bindingComponent, View root) {
        // 14 is the slot count: indexes 0 to 13 cover the root, the six clickable views and the
        // seven id-only views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, null, sViewsWithIds));
    }

    private FirstSetupBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot indexes here must line up with the superclass parameter order and types; a
        // mismatched index would hand over a view of another type and fail its cast.
        super(bindingComponent,
                root,
                0,
                (MaterialButton) bindings[2],
                (LinearLayout) bindings[3],
                (AppCompatCheckBox) bindings[10],
                (LinearLayout) bindings[1],
                (AppCompatCheckBox) bindings[9],
                (TextView) bindings[8],
                (LinearLayout) bindings[4],
                (AppCompatCheckBox) bindings[11],
                (LinearLayout) bindings[6],
                (LinearLayout) bindings[5],
                (AppCompatCheckBox) bindings[13],
                (TextView) bindings[12],
                (Toolbar) bindings[7]);

        // Tags are cleared once the views have been mapped, so the views no longer carry the
        // markers the mapping relied on.
        this.marketButton.setTag(null);
        this.drawOverlayLayout.setTag(null);
        this.licensingLayout.setTag(null);
        ((LinearLayout) bindings[0]).setTag(null);
        this.permissionsLayout.setTag(null);
        this.videoLayout.setTag(null);
        this.storageFolderLayout.setTag(null);

        // Stores this binding on the root view under R.id.dataBinding so it can be found from the
        // root later.
        root.setTag(R.id.dataBinding, this);

        // listeners
        mYoutubeClickListener = new OnClickListener(this, 6);
        // Each listener carries the source id that onClick switches on: 1 licensing, 2 store
        // button, 3 overlay, 4 permissions, 5 storage folder, 6 video. The ids must stay unique
        // and match the switch cases.
        mPermissionClickListener = new OnClickListener(this, 4);
        mStorageClickListener = new OnClickListener(this, 5);
        mOverlayClickListener = new OnClickListener(this, 3);
        mNextClickListener = new OnClickListener(this, 1);
        mMarketClickListener = new OnClickListener(this, 2);

        // Setting 0x4 before requestRebind makes the coming executeBindings attach all six
        // listeners.
        synchronized (this) {
            this.mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * Dispatches a click by the listener's source id. Every case first returns quietly when no
     * activity is bound, so clicks before setActivity are ignored.
     */
    @Override
    public final void onClick(final int sourceId, View callbackArg_0) {
        switch (sourceId) {
            case 1: {
                FirstSetupActivity activity = FirstSetupBinding.this.mActivity;
                final boolean isNotNull = (activity != null) ? true : false;
                // The license check runs only while the model is not yet licensed; once licensed,
                // this layout does nothing.
                if (!isNotNull || activity.getModel().isLicensed) {
                    return;
                }
                activity.getModel().checkLicense();
                return;
            }
            case 2: {
                Activity activity = FirstSetupBinding.this.mActivity;
                final boolean isNotNull = (activity != null) ? true : false;
                if (!isNotNull) {
                    return;
                }
                Objects.requireNonNull(activity);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK starts the store page in its own task, apart from the
                // setup screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.ua.selvirex.wearcamera"));
                activity.startActivity(intent);
                return;
            }
            case 3: {
                FirstSetupActivity activity = FirstSetupBinding.this.mActivity;
                final boolean isNotNull = (activity != null) ? true : false;
                if (!isNotNull) {
                    return;
                }
                Objects.requireNonNull(activity);
                // The toast appears before the overlay permission intent starts, so the user sees
                // it on the way to that screen.
                ToastUtils.showToastOnUiRes(activity, R.string.turn_on_overlay_permission, Toast.LENGTH_LONG);
                OpsManager opsManager = activity.getModel().opsManager;
                // A null opsManager means the model's lateinit property was never set; this throws
                // UninitializedPropertyAccessException instead of starting anything.
                if (opsManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("opsManager");
                    throw null;
                }
                // The request codes here and in the storage case tell the two results apart when
                // they come back to the activity.
                activity.startActivityForResult(opsManager.overlayPermissionIntent,
                        FirstSetupActivity.SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE);
                return;
            }
            case 4: {
                FirstSetupActivity activity = FirstSetupBinding.this.mActivity;
                final boolean isNotNull = (activity != null) ? true : false;
                if (!isNotNull) {
                    return;
                }
                PermissionManager permissionManager = activity.getModel().permissionManager;
                // Same lateinit guard as the overlay case: an unset permissionManager throws
                // before any request is made.
                if (permissionManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("permissionManager");
                    throw null;
                }
                // Both actions are built around the activity. The continue action runs at once
                // when every permission is held; otherwise both actions go to requestPermissions.
                FirstSetupContinueAction continueAction = new FirstSetupContinueAction(activity);
                FirstSetupDeniedAction deniedAction = new FirstSetupDeniedAction(activity);
                Context context = permissionManager.context;
                String[] permissions = permissionManager.getAllPermissions();
                // With every permission already granted, the prompt is skipped and the continue
                // action runs at once; the arrays passed on are fresh copies of
                // permissionManager.allPermissions.
                if (PermissionUtils.hasPermissions(context, Arrays.copyOf(permissions, permissions.length))) {
                    continueAction.invoke();
                    return;
                }
                permissionManager.requestPermissions(activity, continueAction, deniedAction, Arrays.copyOf(permissions, permissions.length));
                return;
            }
            case 5: {
                ComponentActivity activity = FirstSetupBinding.this.mActivity;
                final boolean isNotNull = (activity != null) ? true : false;
                if (!isNotNull) {
                    return;
                }
                Objects.requireNonNull(activity);
                // OPEN_DOCUMENT_TREE lets the user pick a folder. The read, write and persistable
                // grant flags ask for access that can be persisted once the result is handled.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                // When no app can handle the folder picker, startActivityForResult throws. The
                // error is logged and a toast reports it instead of crashing.
                try {
                    activity.startActivityForResult(intent, FirstSetupActivity.SELECT_STORAGE_FOLDER_REQUEST_CODE);
                } catch (Exception e) {
                    AppLogger.logException(e);
                    ToastUtils.showToastOnUiRes(activity, R.string.application_not_found);
                }
                return;
            }
            case 6: {
                Activity activity = FirstSetupBinding.this.mActivity;
                final boolean isNotNull = (activity != null) ? true : false;
                if (!isNotNull) {
                    return;
                }
                Objects.requireNonNull(activity);
                // Opens the video page with ACTION_VIEW in a new task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=BA19NhdaecQ"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            }
        }
    }

    @Override
    public void executeBindings() {
        // The flags are read and cleared under the lock, so a change made while this pass runs is
        // kept for the next pass.
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only the 0x4 bit attaches listeners. A 0x2 activity change alone needs nothing here,
        // since onClick reads mActivity on each click.
        if ((dirtyFlags & 0x4L) != 0) {
            this.marketButton.setOnClickListener(mMarketClickListener);
            this.drawOverlayLayout.setOnClickListener(mOverlayClickListener);
            this.licensingLayout.setOnClickListener(mNextClickListener);
            this.permissionsLayout.setOnClickListener(mPermissionClickListener);
            this.videoLayout.setOnClickListener(mYoutubeClickListener);
            this.storageFolderLayout.setOnClickListener(mStorageClickListener);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning rather than OR-ing resets the flags to 0x4, which is enough because that
            // bit covers every binding here.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only the activity variable is accepted; any other id returns false, and a value that is
        // not a FirstSetupActivity throws ClassCastException.
        if (variableId == BR.activity) {
            setActivity((FirstSetupActivity) variable);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction or invalidation until executeBindings clears the flags.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so a field change never asks for a rebind.
        return false;
    }

    @Override
    public void setActivity(FirstSetupActivity activity) {
        // Stores the activity, marks bit 0x2, notifies observers of BR.activity, and then requests
        // a rebind.
        this.mActivity = activity;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.activity);
        requestRebind();
    }

    /**
     * No binding here uses the view model, so setting it does nothing.
     */
    @Override
    public void setViewModel(FirstSetupViewModel setupViewModel) {
    }
}
