// Stand-in for the AppLovin ad SDK, which no registry serves: no network, blank ads.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
