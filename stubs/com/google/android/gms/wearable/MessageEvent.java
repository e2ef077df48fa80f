// Stand-in for Google Play services' wearable layer (com.google.android.gms.wearable) on this
// machine, which has no Play services: see WearableHost for how the in-process layer works.
package com.google.android.gms.wearable;

/** A message received from a node. */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
