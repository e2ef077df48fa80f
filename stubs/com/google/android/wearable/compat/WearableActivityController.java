// Stand-in for the Wear OS system's shared library com.google.android.wearable (a watch has it as
// <uses-library>; this machine has no Wear OS image). On a watch the system puts an activity that
// enabled ambient mode into ambient when the display dims, and wakes it when the display comes back.
// Here the display's state is the platform's screen broadcasts: ACTION_SCREEN_OFF enters ambient,
// ACTION_SCREEN_ON leaves it, and ACTION_TIME_TICK while ambient is the once-a-minute ambient update.
package com.google.android.wearable.compat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/** Drives one activity's ambient callbacks (androidx.wear's AmbientDelegate calls it). */
public class WearableActivityController {
    public static final String EXTRA_BURN_IN_PROTECTION = "com.google.android.wearable.compat.extra.BURN_IN_PROTECTION";
    public static final String EXTRA_LOWBIT_AMBIENT = "com.google.android.wearable.compat.extra.LOWBIT_AMBIENT";

    private final String tag;
    private final Activity activity;
    private final AmbientCallback callback;
    private boolean ambientEnabled;
    private boolean autoResumeEnabled = true;
    private boolean ambientOffloadEnabled;
    private boolean ambient;
    private boolean registered;

    private final BroadcastReceiver displayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action) && ambientEnabled && !ambient) {
                ambient = true;
                Bundle details = new Bundle();
                details.putBoolean(EXTRA_BURN_IN_PROTECTION, false);
                details.putBoolean(EXTRA_LOWBIT_AMBIENT, false);
                callback.onEnterAmbient(details);
            } else if (Intent.ACTION_SCREEN_ON.equals(action) && ambient) {
                ambient = false;
                callback.onExitAmbient();
            } else if (Intent.ACTION_TIME_TICK.equals(action) && ambient) {
                callback.onUpdateAmbient();
            }
        }
    };

    public WearableActivityController(String tag, Activity activity, AmbientCallback callback) {
        this.tag = tag;
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_TIME_TICK);
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(displayReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(displayReceiver, filter);
        }
        registered = true;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (registered) {
            activity.unregisterReceiver(displayReceiver);
            registered = false;
        }
        ambient = false;
    }

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public void setAutoResumeEnabled(boolean enabled) {
        autoResumeEnabled = enabled;
    }

    public void setAmbientOffloadEnabled(boolean enabled) {
        ambientOffloadEnabled = enabled;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println(prefix + tag + ": ambientEnabled=" + ambientEnabled + " ambient=" + ambient
                + " autoResume=" + autoResumeEnabled + " offload=" + ambientOffloadEnabled);
    }

    /** The ambient events of the activity. */
    public abstract static class AmbientCallback {
        public void onEnterAmbient(Bundle ambientDetails) {
        }

        public void onUpdateAmbient() {
        }

        public void onExitAmbient() {
        }

        public void onInvalidateAmbientOffload() {
        }
    }
}
