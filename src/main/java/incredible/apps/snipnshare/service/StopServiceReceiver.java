package incredible.apps.snipnshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the tap on the running snipping notification and ends the session; the floating button,
 * hidden while snipping, shows again as it does in SnippingService.onEnd.
 */
public class StopServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ends the session before the floating button is shown again.
        context.stopService(new Intent(context, SnippingService.class));
        // setPackage keeps the broadcast within this app.
        context.sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_VISIBLE").setPackage(context.getPackageName()));
    }
}
