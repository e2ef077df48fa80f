// Stand-in for Google Play services' wearable layer (com.google.android.gms.wearable) on this
// machine, which has no Play services: see WearableHost for how the in-process layer works.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/** Entry point of the wearable layer. */
public final class Wearable {
    /** The wearable API for GoogleApiClient.Builder.addApi. */
    public static final Api API = new Api();

    private Wearable() {
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(WearableHost.of(context));
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(WearableHost.of(context));
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(WearableHost.of(context));
    }
}
