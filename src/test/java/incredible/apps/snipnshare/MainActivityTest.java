/*
 * Robolectric tests that drive the screens through their views. Settings clicks are checked in the
 * multi-process preferences that the services read, along with the service start or broadcast each
 * click causes. The snap list is checked for newest-first order and for opening the editor by id.
 * On the rating prompt, five stars go to the store and two to the feedback page. The upsell on the
 * second launch goes to the pro store page. Launch counts and the last rate time are seeded into
 * the review preferences before each launch.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import incredible.apps.snipnshare.db.SnapFile;
import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;
import incredible.apps.snipnshare.multiprocess.MultiProcessSharedPreferences;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, the snap list, the rating prompt and upsell, and the feedback page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One day in milliseconds, used to age the last rate time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSnaps.freshStore(app);
    }

    private Intent nextStarted() {
        // Read from the application's shadow, which records starts from any of the tested screens.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void settingsAreSavedWhereServicesReadThemAndLightThemeReachesEditor() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the service started by onStart, so the next read returns the one the click
        // starts.
        shadowOf(app).getNextStartedService();
        // Opens the same package_preferences file that MainActivity writes through the default
        // preferences, by the path the services take.
        MultiProcessSharedPreferences settings = MultiProcessPreferenceManager.getDefaultSharedPreferences(app);

        ((RadioGroup) main.findViewById(R.id.shortcut_type)).getChildAt(2).performClick();
        // The third button stores index 2, and the restart uses the show-both action.
        assertEquals(2, settings.getInt("shortcut_type", 0));
        assertEquals("incredible.apps.snipnshare.ACTION_SHOW_BOTH", shadowOf(app).getNextStartedService().getAction());

        main.findViewById(R.id.float_screen).performClick();
        assertTrue(settings.getBoolean("float_screen", false));
        // The toggle is the first broadcast since the screen started.
        Intent toggle = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("incredible.apps.snipnshare.ACTION_FLOATING_TOGGLE", toggle.getAction());

        main.findViewById(R.id.btn_snaps).performClick();
        assertEquals(SnapListActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Switching to light sets SnipperApp.isLight, which the editor created next applies.
        main.findViewById(R.id.light_theme).performClick();
        TestSnaps.add(app, "a", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, "a")).setup().get();
        TypedValue light = new TypedValue();
        editor.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        // isLightTheme resolves to non-zero only under a light theme.
        assertTrue(light.data != 0);
    }

    @Test
    public void snapListShowsNewestFirstAndTapOpensEditor() throws Exception {
        TestSnaps.add(app, "old", Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
        TestSnaps.add(app, "new", Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));

        SnapListActivity list = Robolectric.buildActivity(SnapListActivity.class).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.snap_list);
        assertEquals(2, listView.getAdapter().getCount());
        // old was added first, so it is the second row.
        assertEquals("old", ((SnapFile) listView.getAdapter().getItem(1)).id);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("new.jpg", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // The row shows the file name and the WIDTHXHEIGHT resolution of the stored 30 by 40
        // bitmap.
        assertEquals("30X40", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        listView.performItemClick(row, 0, 0);
        Intent editor = nextStarted();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the snap's id in the id extra.
        assertEquals("new", editor.getStringExtra("id"));
    }

    /** Launches on the count that shows the rating prompt, rates and waits for its action. */
    private Intent rate(float stars) {
        // A stored count of 3 and a last rate two days old make this launch show the rating
        // prompt.
        app.getSharedPreferences("review", Context.MODE_PRIVATE).edit()
                .putInt("app_launch_count", 3)
                .putLong("last_rate_time", System.currentTimeMillis() - 2 * DAY).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // the stars' intro animation ends on 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // the user's pick: a tap on the star
        RatingBar bar = (RatingBar) dialog.findViewById(R.id.rating_bar);
        // Touches inside the chosen star: at 4.8 / 5 of the width for five stars, and at 1.8 / 5
        // for two.
        float x = bar.getWidth() * (stars - 0.2f) / 5;
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 1, 0));
        dialog.findViewById(R.id.btn_rate_now).performClick();
        // Idles so that the delayed action after rating runs and the dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(!dialog.isShowing());
        return nextStarted();
    }

    @Test
    public void fiveStarsOpenStorePage() {
        Intent store = rate(5);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page of this package.
        assertEquals("market://details?id=incredible.apps.snipnshare", store.getDataString());
    }

    @Test
    public void twoStarsOpenFeedbackPage() {
        Intent feedback = rate(2);
        assertEquals(WebActivity.class.getName(), feedback.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, feedback).setup().get();
        // WebActivity takes the title extra as its title and loads the page extra.
        assertEquals(feedback.getStringExtra("title"), web.getTitle().toString());
        // The WebView is the only child of the content frame, set as the content view.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(feedback.getStringExtra("page"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void upsellOnSecondLaunchOpensProStorePage() {
        // A stored count of 1 makes this launch show the upsell in place of the rating prompt.
        app.getSharedPreferences("review", Context.MODE_PRIVATE).edit().putInt("app_launch_count", 1).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_pro_title),
                ((TextView) dialog.findViewById(R.id.tv_rate_title)).getText().toString());

        dialog.findViewById(R.id.btn_rate_now).performClick();
        // Idles long enough for the delayed store launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The store page of the pro package.
        assertEquals("market://details?id=incredible.apps.snipnshare.pro", nextStarted().getDataString());
    }
}
