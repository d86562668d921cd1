// A plain stand-in for the ad service's interstitial: it reports every load at once and shows
// nothing but a log line. The service is not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    static final String TAG = "Ads";
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is dropped, so loading works without one, unlike the library, which throws when it is
     * unset.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Reports the load later on the main thread, as the service does. */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "interstitial requested");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.a();
            }
        });
    }

    /** Shows the loaded interstitial. */
    public void a() {
        Log.i(TAG, "interstitial shown");
    }
}
