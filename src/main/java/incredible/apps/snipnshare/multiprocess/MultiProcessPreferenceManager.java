package incredible.apps.snipnshare.multiprocess;

import android.content.Context;

/**
 * Hands out the app's default preferences in a form that services read across processes.
 */
public class MultiProcessPreferenceManager {

    public static MultiProcessSharedPreferences getDefaultSharedPreferences(Context context) {
        // Package name plus "_preferences" is the default preferences file, so this reads what
        // MainActivity writes.
        return new MultiProcessSharedPreferences(context.getApplicationContext(), context.getPackageName() + "_preferences");
    }
}
