/*
 * Robolectric tests of AdHelper. The banner is placed in the editor's ad slot and stays the only
 * child after a pause and resume. The timed interstitial is loaded on the first call, shown on the
 * next, and held back within 40 seconds. The skip counter shows an ad only on the fourth call.
 * Each test starts from a fresh snap store and resets the static last-show time by reflection.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;

import incredible.apps.snipnshare.utils.AdHelper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSnaps.freshStore(app);
        // The 40 s gap is static and on the wall clock: each test starts as a new process does.
        Field lastAdTime = AdHelper.class.getDeclaredField("lastAdTime");
        lastAdTime.setAccessible(true);
        // Zero puts the last show far in the past, so the first call is not held back by an
        // earlier test.
        lastAdTime.setLong(null, 0);
    }

    @Test
    public void editorResumePutsBannerIntoAdParent() throws Exception {
        TestSnaps.add(app, "a1", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, "a1")).setup();
        // Runs the work that setup posted, so the banner is in place before the check.
        shadowOf(Looper.getMainLooper()).idle();

        FrameLayout adParent = (FrameLayout) controller.get().findViewById(R.id.ad_parent);
        assertEquals(1, adParent.getChildCount());
        assertTrue(adParent.getChildAt(0) instanceof AppLovinAdView);

        // back on screen, the banner in the slot loads its next ad
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Still one child: resuming reuses the banner instead of adding a second one.
        assertEquals(1, adParent.getChildCount());
    }

    @Test
    public void showAdOnTimeLoadsFirstThenShowsNoneWithin40Seconds() {
        AdHelper ads = new AdHelper(Robolectric.buildActivity(SnapListActivity.class).setup().get());

        ads.showAdOnTime();
        shadowOf(Looper.getMainLooper()).idle();
        // The first call only loads the ad, so no dialog exists yet.
        assertNull(ShadowDialog.getLatestDialog());

        ads.showAdOnTime();
        // The second call shows the loaded ad as a dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        ads.showAdOnTime();
        // Still the same dialog: within 40 seconds of a show, no new one is created.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void showAdOrSkipSkipsTwoCallsThenShows() {
        AdHelper ads = new AdHelper(Robolectric.buildActivity(SnapListActivity.class).setup().get());

        ads.showAdOrSkip();
        ads.showAdOrSkip();
        ads.showAdOrSkip();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog after three calls, even with queued work run.
        assertNull(ShadowDialog.getLatestDialog());

        ads.showAdOrSkip();
        // The fourth call shows at once, with no idling needed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
