// Stand-in for the AppLovin ad SDK, which no registry serves: a grey "Ad" placeholder banner.
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends TextView {

    private final AppLovinAdSize mSize;
    private AppLovinAdLoadListener mListener;

    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
        mSize = size;
        // Shows a fixed grey "Ad" label, whereas the real AppLovin view displays ads it loads.
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight((int) (size.getHeight() * context.getResources().getDisplayMetrics().density));
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        mListener = listener;
    }

    public void loadNextAd() {
        if (mListener != null) {
            AppLovinSdk.getInstance(getContext()).getAdService().loadNextAd(mSize, mListener);
        }
    }

    public void destroy() {
        mListener = null;
    }
}
