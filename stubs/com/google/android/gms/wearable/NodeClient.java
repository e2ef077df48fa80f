// Stand-in for Google Play services' wearable layer (com.google.android.gms.wearable) on this
// machine, which has no Play services: see WearableHost for how the in-process layer works.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.List;

/** The nodes of the wearable network that this device is connected to: the paired node. */
public class NodeClient {
    private final WearableHost host;

    NodeClient(WearableHost host) {
        this.host = host;
    }

    public Task<List<Node>> getConnectedNodes() {
        return host.getConnectedNodes();
    }
}
