// Stand-in for Google Play services' wearable layer (com.google.android.gms.wearable) on this
// machine, which has no Play services: see WearableHost for how the in-process layer works.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

/** Sends messages to nodes and delivers the messages received to listeners on the main looper. */
public class MessageClient {
    private final WearableHost host;

    MessageClient(WearableHost host) {
        this.host = host;
    }

    /** The task gives the request id, once the message is queued for delivery to the node. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return host.sendMessage(nodeId, path, data);
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        return host.addMessageListener(listener);
    }

    /** The task gives whether the listener was registered. */
    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return host.removeMessageListener(listener);
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }
}
