/*
 * Shows AppLovin banner and interstitial ads for an activity. initAdView puts one reusable banner
 * view into the layout's ad_parent slot when an ad arrives, and clears the slot when a load fails.
 * requestNewInterstitial loads interstitials into currentAd. showAdOnTime and showAdOrSkip show
 * that cached ad: the first only when 40 seconds have passed since the last interstitial of any
 * instance, the second from its third call on. On first use, either show method builds the
 * interstitial dialog and starts a load instead of showing, so an ad can only appear on a later
 * call.
 */
package incredible.apps.snipnshare.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import incredible.apps.snipnshare.R;
import incredible.apps.snipnshare.SnapListActivity;

public class AdHelper {

    // Minimum gap in milliseconds between two timed interstitials
    static final long TIME = 40 * 1000;
    /**
     * Shared by every instance, so the gap spans activities; it starts at 0, so the first timed
     * call passes the gap check.
     */
    private static long lastAdTime;
    private AppLovinAdView mAdView;
    private Activity activity;
    private AppLovinInterstitialAdDialog interstitialAd;
    /**
     * Last loaded interstitial, set by the load listener and cleared on a failed load or when
     * hidden; null means nothing is ready to show.
     */
    private AppLovinAd currentAd;
    /**
     * Counts showAdOrSkip calls up to 3 and is never reset, so once it reaches 3 every later call
     * tries to show.
     */
    private int skipIndex = 1;

    public static void init(Context context) {
        AppLovinSdk.initializeSdk(context);
    }

    public AdHelper(Activity activity) {
        AppLovinSdk.initializeSdk(activity.getApplicationContext());
        this.activity = activity;
    }


    public void destroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    public void initAdView() {
        Log.e("AdHelper", "initAdView");
        final FrameLayout adParent = activity.findViewById(R.id.ad_parent);
        // Setup runs only when there is a slot, a network, and either no banner yet or an empty
        // slot; otherwise an existing banner just loads a fresh ad in place.
        if (adParent != null && Utils.isNetworkAvailable(activity)
                && (mAdView == null || adParent.getChildCount() == 0)) {
            adParent.removeAllViews();
            if (mAdView == null) {
                // Built once and reused: SnapListActivity gets the BANNER size, every other
                // activity gets LEADER.
                mAdView = new AppLovinAdView(
                        activity instanceof SnapListActivity ? AppLovinAdSize.BANNER : AppLovinAdSize.LEADER,
                        activity);
                mAdView.setId(ViewCompat.generateViewId());
            }
            mAdView.setAdLoadListener(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    // Load callbacks switch to the UI thread and stop once the activity is
                    // destroyed, since the slot's views belong to it.
                    AdHelper.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AdHelper.this.activity == null || AdHelper.this.activity.isDestroyed()) {
                                return;
                            }
                            // The banner is added only after an ad arrives, so the slot stays
                            // empty until then; a refresh takes it out of the slot first.
                            adParent.removeAllViews();
                            adParent.addView(mAdView);
                        }
                    });
                }

                @Override
                public void failedToReceiveAd(int i) {
                    AdHelper.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AdHelper.this.activity == null || AdHelper.this.activity.isDestroyed()) {
                                return;
                            }
                            adParent.removeAllViews();
                        }
                    });
                }
            });
            mAdView.loadNextAd();
        } else if (mAdView != null) {
            mAdView.loadNextAd();
        }
    }

    public boolean showAdOnTime() {
        long gap = System.currentTimeMillis() - lastAdTime;
        // Example: last shown at 10000 ms and now 45000 ms gives a gap of 35000, under 40000, so
        // nothing happens.
        if (gap < TIME) {
            return false;
        }
        // Returns false on every path.
        if (interstitialAd == null) {
            initInter();
        } else if (currentAd != null) {
            lastAdTime = System.currentTimeMillis();
            interstitialAd.showAndRender(currentAd);
        }
        return false;
    }


    public void initInter() {


        // Without a network the load is still requested but the dialog is not built, so the next
        // show call comes back here.
        if (!Utils.isNetworkAvailable(activity)) {
            requestNewInterstitial();
            return;
        }
        if (interstitialAd == null) {
            interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);
            interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    // Reloads only when the cached ad was the one hidden, which is not shown again.
                    if (appLovinAd == currentAd) {
                        currentAd = null;
                        requestNewInterstitial();
                    }
                }
            });
            requestNewInterstitial();
        } else {
            requestNewInterstitial();
        }
    }

    public void requestNewInterstitial() {
        // Loads through the SDK's ad service rather than the dialog; the result goes into
        // currentAd for the show methods.
        AppLovinSdk.getInstance(activity.getApplicationContext())
                .getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                currentAd = appLovinAd;
            }

            @Override
            public void failedToReceiveAd(int i) {
                currentAd = null;
            }
        });
    }



    public Dialog onCreateDialog(int id) {
        // Always returns null; no dialog is built here.
        return null;
    }


    public boolean showAdOrSkip() {
        // With skipIndex starting at 1, the first and second calls raise it to 2 and 3 and return
        // false; from the third call on, the show logic runs.
        if (skipIndex < 3) {
            skipIndex++;
            return false;
        }
        if (interstitialAd == null) {
            initInter();
        } else if (currentAd != null) {
            lastAdTime = System.currentTimeMillis();
            interstitialAd.showAndRender(currentAd);
        }
        return false;
    }

    public void startLicenseCheck() {
    }
}
