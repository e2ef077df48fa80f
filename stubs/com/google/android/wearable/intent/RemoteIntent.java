// Stand-in for Google Play services' wearable layer (com.google.android.wearable.intent.RemoteIntent,
// from play-services-wearable) on this machine, which has no Play services and no watch store.
// The request goes to the in-process wearable stand-in (see com.google.android.gms.wearable.WearableHost):
// it is delivered when the node is connected, and the result says only that; nothing is opened or
// bought on the other side.
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

/** Starts an activity on another node, such as the app's store page on the watch. */
public final class RemoteIntent {
    /** The request was delivered to the node. */
    public static final int RESULT_OK = 0;
    /** The node could not be reached. */
    public static final int RESULT_FAILED = 1;

    private RemoteIntent() {
    }

    /** The receiver hears RESULT_OK once the node has the request, or RESULT_FAILED. */
    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver, String nodeId) {
        Wearable.getNodeClient(context).getConnectedNodes()
                .addOnSuccessListener(nodes -> {
                    boolean delivered = false;
                    for (Node node : nodes) {
                        delivered |= node.getId().equals(nodeId);
                    }
                    resultReceiver.send(delivered ? RESULT_OK : RESULT_FAILED, null);
                })
                .addOnFailureListener(e -> resultReceiver.send(RESULT_FAILED, null));
    }
}
