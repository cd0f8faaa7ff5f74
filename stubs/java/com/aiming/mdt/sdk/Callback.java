// Stand-in for the ad SDK's init callback, so the app's code runs here; not the SDK.
package com.aiming.mdt.sdk;

public interface Callback {
    void onSuccess();

    void onError(String error);
}
