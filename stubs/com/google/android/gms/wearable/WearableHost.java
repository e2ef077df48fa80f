// Stand-in for Google Play services' wearable layer (com.google.android.gms.wearable) on this
// machine, which has no Play services and no paired watch. This class is the in-process layer
// that the stand-in clients (MessageClient, NodeClient, CapabilityClient) share.
//
// How it works:
// - This device is connected to one paired node ("the other side"), id "paired-node", display name
//   "Paired device", nearby. Phone and watch code run in the same app here, so each side sees the
//   other as the paired node.
// - A message sent to the paired node is delivered to every MessageClient listener registered in
//   the process, with the paired node as its source node (to whoever receives it, the sender is the
//   other side, so a reply to getSourceNodeId() goes back the same way). Each side ignores paths that
//   are not its own. Sending to any other node id fails with TARGET_NODE_NOT_CONNECTED (4000).
//   Listeners run on the main looper, posted, as with the real layer; a listener removed before
//   delivery is not called.
// - The same message also goes to the app's WearableListenerService, if the manifest declares one
//   for the action com.google.android.gms.wearable.MESSAGE_RECEIVED whose intent-filter matches the
//   message URI wear://<source node id><path> (as with the real layer, the filter needs a
//   <data android:scheme="wear" android:host="*" .../> element). It is found with
//   PackageManager.queryIntentServices. Robolectric does not create services on startService or
//   bindService, so the layer creates the service itself once per process: no-arg constructor,
//   Service.attach to the application (as Robolectric's own service controller does), onCreate. Its
//   onMessageReceived is then called on the main looper (the real layer uses a background thread;
//   the main looper keeps one order for the app and its tests).
// - Capabilities: the paired node runs this same app, so it advertises the capabilities this app
//   declares in the string-array resource android_wear_capabilities (the real layer's mechanism).
//   Nothing here adds or removes capabilities, so capability listeners are registered but only fire
//   on a change, which never happens.
// - The layer's state belongs to the running Application: a new Application (e.g. the next
//   Robolectric test) starts with no listeners and no service.
package com.google.android.gms.wearable;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

final class WearableHost {
    private static final String MESSAGE_RECEIVED_ACTION = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    // WearableStatusCodes.TARGET_NODE_NOT_CONNECTED
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private static WearableHost current;

    static synchronized WearableHost of(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (current == null || current.app != app) {
            current = new WearableHost(app);
        }
        return current;
    }

    private final Context app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger requestIds = new AtomicInteger();
    private final Node pairedNode = new NodeImpl("paired-node", "Paired device");

    private final List<MessageClient.OnMessageReceivedListener> messageListeners = new ArrayList<>();
    private final Map<CapabilityClient.OnCapabilityChangedListener, Set<String>> capabilityListeners = new HashMap<>();
    private final Map<String, WearableListenerService> services = new HashMap<>();

    private WearableHost(Context app) {
        this.app = app;
    }

    // Messages

    Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (!pairedNode.getId().equals(nodeId)) {
            return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "TARGET_NODE_NOT_CONNECTED")));
        }
        int requestId = requestIds.incrementAndGet();
        MessageEvent event = new MessageEventImpl(requestId, path, data == null ? null : data.clone(), pairedNode.getId());
        List<MessageClient.OnMessageReceivedListener> receivers;
        synchronized (this) {
            receivers = new ArrayList<>(messageListeners);
        }
        for (MessageClient.OnMessageReceivedListener listener : receivers) {
            mainHandler.post(() -> {
                boolean registered;
                synchronized (this) {
                    registered = messageListeners.contains(listener);
                }
                if (registered) {
                    listener.onMessageReceived(event);
                }
            });
        }
        mainHandler.post(() -> deliverToService(event));
        return Tasks.forResult(requestId);
    }

    synchronized Task<Void> addMessageListener(MessageClient.OnMessageReceivedListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Boolean> removeMessageListener(MessageClient.OnMessageReceivedListener listener) {
        return Tasks.forResult(messageListeners.remove(listener));
    }

    private void deliverToService(MessageEvent event) {
        Uri uri = new Uri.Builder().scheme("wear").authority(event.getSourceNodeId()).path(event.getPath()).build();
        Intent intent = new Intent(MESSAGE_RECEIVED_ACTION, uri).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        for (ResolveInfo info : found) {
            String className = info.serviceInfo.name;
            WearableListenerService service;
            synchronized (this) {
                service = services.get(className);
            }
            if (service == null) {
                service = createService(className);
                synchronized (this) {
                    services.put(className, service);
                }
            }
            service.onMessageReceived(event);
        }
    }

    private WearableListenerService createService(String className) {
        try {
            Class<?> type = Class.forName(className, true, app.getClassLoader());
            WearableListenerService service =
                    (WearableListenerService) type.getDeclaredConstructor().newInstance();
            Application application = app instanceof Application ? (Application) app : null;
            service.attachToLayer(app, className, application);
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    // Nodes

    Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Collections.singletonList(pairedNode));
    }

    // Capabilities

    Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        // The paired node is always reachable, so every node filter gives the same set.
        Set<Node> nodes = new HashSet<>();
        if (advertisedCapabilities().contains(capability)) {
            nodes.add(pairedNode);
        }
        return Tasks.forResult(new CapabilityInfoImpl(nodes));
    }

    private List<String> advertisedCapabilities() {
        Resources resources = app.getResources();
        int id = resources.getIdentifier("android_wear_capabilities", "array", app.getPackageName());
        return id == 0 ? Collections.emptyList() : Arrays.asList(resources.getStringArray(id));
    }

    synchronized Task<Void> addCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener, String capability) {
        Set<String> names = capabilityListeners.get(listener);
        if (names == null) {
            names = new HashSet<>();
            capabilityListeners.put(listener, names);
        }
        names.add(capability);
        return Tasks.forResult(null);
    }

    synchronized Task<Boolean> removeCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener, String capability) {
        Set<String> names = capabilityListeners.get(listener);
        boolean removed = names != null && names.remove(capability);
        if (names != null && names.isEmpty()) {
            capabilityListeners.remove(listener);
        }
        return Tasks.forResult(removed);
    }

    private static final class NodeImpl implements Node {
        private final String id;
        private final String displayName;

        NodeImpl(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean isNearby() {
            return true;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Node && id.equals(((Node) other).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" + displayName + ", id=" + id + ", hops=1, isNearby=true}";
        }
    }

    private static final class MessageEventImpl implements MessageEvent {
        private final int requestId;
        private final String path;
        private final byte[] data;
        private final String sourceNodeId;

        MessageEventImpl(int requestId, String path, byte[] data, String sourceNodeId) {
            this.requestId = requestId;
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }

        @Override
        public String toString() {
            return "MessageEventParcelable[" + requestId + "," + path
                    + ", size=" + (data == null ? "null" : data.length) + "]";
        }
    }

    private static final class CapabilityInfoImpl implements CapabilityInfo {
        private final Set<Node> nodes;

        CapabilityInfoImpl(Set<Node> nodes) {
            this.nodes = Collections.unmodifiableSet(nodes);
        }

        @Override
        public Set<Node> getNodes() {
            return nodes;
        }
    }
}
