// A plain stand-in for the ad service's banner sizes: the service is not rebuilt here.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * This size carries no width or height, unlike the library's sizes.
     */
    public static final AdSize g = new AdSize();
}
