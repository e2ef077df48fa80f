// Stand-in for Google Play services' wearable layer (com.google.android.gms.wearable) on this
// machine, which has no Play services: see WearableHost for how the in-process layer works.
package com.google.android.gms.wearable;

/** A device of the wearable network: the local node or the paired node. */
public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
