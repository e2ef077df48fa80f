// Stand-in for Google Play services' wearable layer (com.google.android.gms.wearable) on this
// machine, which has no Play services: see WearableHost for how the in-process layer works.
package com.google.android.gms.wearable;

import java.util.Set;

/** The nodes that advertise a capability. */
public interface CapabilityInfo {
    Set<Node> getNodes();
}
