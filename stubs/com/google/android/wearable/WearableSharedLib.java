// Stand-in for the Wear OS system's shared library com.google.android.wearable (a watch has it as
// <uses-library>; this machine has no Wear OS image). androidx.wear's ambient support loads it to find
// out that it runs on a watch; see compat/WearableActivityController for the ambient part.
package com.google.android.wearable;

/** The shared library's version, as androidx.wear reads it. */
public final class WearableSharedLib {
    private WearableSharedLib() {
    }

    /** Version 1: the ambient callbacks, without ambient offload. */
    public static int version() {
        return 1;
    }
}
