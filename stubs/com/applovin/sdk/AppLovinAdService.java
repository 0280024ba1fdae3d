// Stand-in for the AppLovin ad SDK, which no registry serves: no network, blank ads.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {

    /**
     * Answers on the main thread with one blank ad.
     */
    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This stub never calls failedToReceiveAd, unlike AppLovin, which reports failed
                // loads through it.
                listener.adReceived(new AppLovinAd());
            }
        });
    }
}
