// Stand-in for Google Play services' client connection API (play-services-base) on this machine,
// which has no Play services: the only API the app adds is Wearable.API, which the in-process
// wearable stand-in (com.google.android.gms.wearable.WearableHost) always serves.
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient can connect to, such as Wearable.API. */
public final class Api {
    public Api() {
    }
}
