// Stand-in for the AppLovin ad SDK, which no registry serves: a dialog with a grey "Ad"
// placeholder; closing it hides the ad.
package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

/**
 * Renders no ad content, unlike the AppLovin SDK: showAndRender opens a plain dialog with a grey
 * "Ad" label and reports adDisplayed straight after showing it.
 */
public class AppLovinInterstitialAdDialog {

    private final Context mContext;
    private AppLovinAdDisplayListener mListener;

    AppLovinInterstitialAdDialog(Context context) {
        mContext = context;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        mListener = listener;
    }

    public void showAndRender(final AppLovinAd ad) {
        TextView view = new TextView(mContext);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.LTGRAY);
        view.setMinHeight(300);

        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mListener != null) {
                    mListener.adHidden(ad);
                }
            }
        });
        dialog.show();
        if (mListener != null) {
            mListener.adDisplayed(ad);
        }
    }
}
