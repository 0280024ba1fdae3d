/*
 * Offers a Quick Settings tile that starts snipping: a tap opens SnippingShortcutLaunchActivity
 * through the intent from its createQuickTileIntent, and the tile is drawn active whenever it
 * starts listening.
 */
package incredible.apps.snipnshare.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import incredible.apps.snipnshare.SnippingShortcutLaunchActivity;

@TargetApi(Build.VERSION_CODES.N)
public final class SnippingTileService extends TileService {

    public SnippingTileService(){
       super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTileAdded() {}

    @Override
    public void onTileRemoved() {}

    @Override
    public void onClick() {

        Intent intent = SnippingShortcutLaunchActivity.createQuickTileIntent(this);
        startActivity(intent);
    }

    @Override
    public void onStartListening() {

        Tile tile = getQsTile();
        // Set on every onStartListening and never changed elsewhere, so the tile always shows as
        // enabled.
        tile.setState(Tile.STATE_ACTIVE);
        tile.updateTile();
    }

    @Override
    public void onStopListening() {

    }
}
