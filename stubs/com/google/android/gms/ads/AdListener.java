// A plain stand-in for the ad service's listener: the service is not rebuilt here.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Called once an ad has loaded. */
    public void a() {
    }
}
