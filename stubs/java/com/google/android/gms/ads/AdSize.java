// Stand-in for the ad service's ad size, so the app's code runs here; not the SDK.
package com.google.android.gms.ads;

public class AdSize {
    public AdSize(int width, int height) {
    }
}
