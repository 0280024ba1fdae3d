package incredible.apps.snipnshare.multiprocess;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Read-only view of a preferences file that checks the file again on every read, so a value
 * written by another process is seen.
 */
public class MultiProcessSharedPreferences {

    private final Context mContext;
    private final String mName;

    /**
     * Package-private; instances come from MultiProcessPreferenceManager.
     */
    MultiProcessSharedPreferences(Context context, String name) {
        mContext = context;
        mName = name;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences getPreferences() {
        // Fetched on every read instead of cached: with MODE_MULTI_PROCESS the file is reloaded
        // when another process has changed it.
        return mContext.getSharedPreferences(mName, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Read-only: no write methods are offered.
     */
    public int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }
}
