// Stand-in for Google Play services' wearable layer (com.google.android.gms.wearable) on this
// machine, which has no Play services: see WearableHost for how the in-process layer works.
package com.google.android.gms.wearable;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's manifest-declared listener service. The layer creates the service itself the
 * first time a message matches its MESSAGE_RECEIVED intent-filter and calls onMessageReceived on the
 * main looper (see WearableHost); nothing binds to it.
 */
public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /** Gives the service its context, as the system does before onCreate. */
    final void attachToLayer(Context context, String className, Application application) {
        if (application != null) {
            attach(context, null, className, null, application, null);
        } else {
            attachBaseContext(context);
        }
    }
}
