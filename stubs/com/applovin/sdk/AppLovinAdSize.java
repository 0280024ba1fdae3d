// Stand-in for the AppLovin ad SDK, which no registry serves: no network, blank ads.
package com.applovin.sdk;

public class AppLovinAdSize {

    public static final AppLovinAdSize BANNER = new AppLovinAdSize(50);
    public static final AppLovinAdSize LEADER = new AppLovinAdSize(90);
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize(-1);

    private final int mHeight;

    private AppLovinAdSize(int height) {
        mHeight = height;
    }

    /** Height in dp; -1 for a full-screen ad. */
    public int getHeight() {
        return mHeight;
    }
}
