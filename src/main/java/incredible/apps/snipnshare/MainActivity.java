/*
 * Settings screen that keeps the shortcut type, the floating-button switch and the light-theme
 * switch in the default shared preferences, and starts the shortcut service with the action for
 * the saved type. onCreate puts each stored value into its widget before attaching that widget's
 * listener. Each listener then commits the new value and passes it on: the shortcut type restarts
 * the service, the floating switch broadcasts a toggle to this package, and the theme switch also
 * sets SnipperApp.isLight. The service is started again on every onStart, so it runs with the
 * saved type whenever the screen comes back.
 */
package incredible.apps.snipnshare;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import incredible.apps.snipnshare.service.SnippingShortcutService;

/**
 * Launcher and settings screen: the shortcut type and the floating button's mode that the
 * services read, and the theme choice that SnipperApp.isLight carries.
 */
public class MainActivity extends Activity {

    /**
     * Default preferences, set in onCreate before any listener or onStart can read them.
     */
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The radio buttons stand in the order of SnippingShortcutService.getAction: 0, 1, 2.
        RadioGroup shortcutType = (RadioGroup) findViewById(R.id.shortcut_type);
        ((RadioButton) shortcutType.getChildAt(mPreferences.getInt("shortcut_type", 0))).setChecked(true);
        // The listener is attached after the saved button is checked, so restoring the state
        // neither writes it back nor restarts the service.
        shortcutType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The child's index is stored, not its view id: a click on the third button stores
                // 2.
                mPreferences.edit().putInt("shortcut_type", group.indexOfChild(group.findViewById(checkedId))).commit();
                startShortcutService();
            }
        });

        CompoundButton floatScreen = (CompoundButton) findViewById(R.id.float_screen);
        floatScreen.setChecked(mPreferences.getBoolean("float_screen", false));
        // Attached after setChecked, so showing the saved value sends no toggle.
        floatScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences.edit().putBoolean("float_screen", isChecked).commit();
                // commit writes synchronously, so the new value is on disk before the toggle
                // broadcast goes out.
                sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_TOGGLE").setPackage(getPackageName()));
            }
        });

        CompoundButton lightTheme = (CompoundButton) findViewById(R.id.light_theme);
        lightTheme.setChecked(SnipperApp.isLight);
        lightTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences.edit().putBoolean("light_theme", isChecked).commit();
                // Only in memory; SnipperApp reloads it from light_theme when the app starts.
                SnipperApp.isLight = isChecked;
            }
        });

        findViewById(R.id.btn_snaps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SnapListActivity.class));
            }
        });

        // The permission notification of SnippingShortcutService opens this screen with the extra.
        if (getIntent().hasExtra("ask_permission")) {
            // Opens the system overlay-permission screen for this package on top of this one.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }

        new AppRater(this).shouldShowRate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, not only once, so the service follows the saved type each time
        // the screen becomes visible.
        startShortcutService();
    }

    private void startShortcutService() {
        // getAction maps the stored index, 0 when none is saved, to the service's action.
        SnippingShortcutService.startShortcutService(this,
                SnippingShortcutService.getAction(mPreferences.getInt("shortcut_type", 0)));
    }
}
