package incredible.apps.snipnshare;

import android.app.Application;
import android.preference.PreferenceManager;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.utils.AdHelper;

/**
 * Sets up the snap store and the ad service, and carries the theme choice that MainActivity saves.
 */
public class SnipperApp extends Application {

    /**
     * Theme for screens created in this process; read once in onCreate and then updated by
     * MainActivity.
     */
    public static boolean isLight = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs before any activity or service of the process, so the store is
        // ready for their getInstance calls.
        FileHelper.init(this);
        AdHelper.init(this);

        isLight = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("light_theme", false);
    }
}
