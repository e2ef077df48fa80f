// Stand-in for Google Play services' wearable layer (com.google.android.gms.wearable) on this
// machine, which has no Play services: see WearableHost for how the in-process layer works.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

/** Which nodes advertise a capability, and listeners for changes of that set. */
public class CapabilityClient {
    /** Every node that advertises the capability. */
    public static final int FILTER_ALL = 0;

    private final WearableHost host;

    CapabilityClient(WearableHost host) {
        this.host = host;
    }

    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return host.getCapability(capability, nodeFilter);
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        return host.addCapabilityListener(listener, capability);
    }

    /** The task gives whether the listener was registered for the capability. */
    public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
        return host.removeCapabilityListener(listener, capability);
    }

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }
}
