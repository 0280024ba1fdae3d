/*
 * Tests, under Robolectric, the entry points SnippingShortcutService shows for each stored
 * "shortcut_type": a foreground notification and, for some types, a floating button window. The
 * start helper stores the type, then creates and starts the service and drains the main looper.
 * floatingButtons reads the button back from the shadow window manager. touch feeds it synthetic
 * touches. The tests check the notification per type, tap versus double tap, dragging to a screen
 * edge with the matching icon, and the hide and visible broadcasts. setUp grants the overlay
 * permission, and only the permission test takes it away again.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import incredible.apps.snipnshare.service.SnippingShortcutService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The shortcut service's entry points and the floating button. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this the service would add no floating button, as
        // withoutOverlayPermissionNotificationOpensPermissionRequest shows, so every test that
        // reads floatingButtons().get(0) relies on it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private ServiceController<SnippingShortcutService> start(int type) {
        // commit writes synchronously, so the type is stored before the service is created and
        // started on the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("shortcut_type", type).commit();
        ServiceController<SnippingShortcutService> service = Robolectric.buildService(SnippingShortcutService.class).create().startCommand(0, 1);
        // Runs the work the service queued on the main looper, so windows and notifications can be
        // inspected right after start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Only ImageView windows count as buttons, and any other window the service adds is ignored;
     * the list is empty when the service added no button or has been destroyed.
     */
    private List<ImageView> floatingButtons() {
        List<ImageView> buttons = new ArrayList<>();
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof ImageView) {
                buttons.add((ImageView) view);
            }
        }
        return buttons;
    }

    private static void touch(View view, int action, float rawX, float rawY) {
        long time = SystemClock.uptimeMillis();
        // obtain sets both the local and the raw coordinates to rawX, rawY, and offsetLocation
        // below moves only the local ones, so for rawX 100 the handler sees getRawX 100 but getX
        // 5.
        MotionEvent event = MotionEvent.obtain(time, time, action, rawX, rawY, 0);
        // the window follows the finger, so within the view the finger stays put
        event.offsetLocation(5 - rawX, 5 - rawY);
        view.dispatchTouchEvent(event);
        // Robolectric's paused looper runs only the tasks due now, and the clock does not move
        // between calls, so touches sent one after another share one uptime.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(ImageView button) {
        // The id of the resource the shown drawable was created from, so a test can compare it
        // with an R.drawable id.
        return ((ShadowDrawable) Shadow.extract(button.getDrawable())).getCreatedFromResId();
    }

    @Test
    public void eachShortcutTypeShowsItsEntryPoints() {
        for (int type = 0; type < 3; type++) {
            ServiceController<SnippingShortcutService> service = start(type);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            // Types 0 and 2 must show exactly one button; for type 1 the count must be anything
            // but one. For example, type 1 gives expected false, so size()==1 must be false.
            assertEquals("type " + type, type != 1, floatingButtons().size() == 1);
            // Type 0 alone asks for PRIORITY_MIN; types 1 and 2 expect PRIORITY_DEFAULT.
            assertEquals("type " + type, type == 0 ? Notification.PRIORITY_MIN : Notification.PRIORITY_DEFAULT, notification.priority);
            assertEquals(SnippingShortcutLaunchActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            // Each pass starts a new service with a new type, so the previous one is destroyed
            // first, and its button must be gone before the next start.
            service.destroy();
            assertTrue(floatingButtons().isEmpty());
        }
    }

    @Test
    public void withoutOverlayPermissionNotificationOpensPermissionRequest() {
        ShadowSettings.setCanDrawOverlays(false);
        // started in the foreground before it stops, as startForegroundService requires
        assertNotNull(shadowOf(start(2).get()).getLastForegroundNotification());
        assertTrue(floatingButtons().isEmpty());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 313 and takes the Intent its tap would send.
        Intent open = shadowOf(shadowOf(notifications).getNotification(313).contentIntent).getSavedIntent();
        // setup drives create, start and resume. The permission request is expected to be started
        // during that sequence, because getNextStartedActivity is read right after it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
    }

    @Test
    public void tapOpensSnipAndDoubleTapOpensMain() {
        start(0);
        ImageView button = floatingButtons().get(0);
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        // DOWN then UP at the same raw point counts as a tap, with no move in between.
        touch(button, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(SnippingShortcutLaunchActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The clock has not moved since the first tap, so this DOWN arrives zero milliseconds
        // later and already counts as a double tap, before any UP.
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        touch(button, MotionEvent.ACTION_UP, 100, 100);
        // getNextStartedActivity removes what it returns, so null here means the UP started
        // nothing further.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dragSnapsToNearestEdgeWithItsIcon() {
        start(0);
        ImageView button = floatingButtons().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        int startY = params.y;
        touch(button, MotionEvent.ACTION_DOWN, 200, 200);
        // The move is from raw 200,200 to 40,400, which is 200 pixels down, so params.y should be
        // startY+200. The finger ends at x 40, nearer the left edge.
        touch(button, MotionEvent.ACTION_MOVE, 40, 400);
        touch(button, MotionEvent.ACTION_UP, 40, 400);

        assertEquals(R.drawable.ic_floating_btn_left, icon(button));
        // x is 0 after the snap, whatever x the window started at.
        assertEquals(0, params.x);
        assertEquals(startY + 200, params.y);

        // float_screen gives the centre icon when the settings tell the button so
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("float_screen", true).commit();
        // setPackage makes the broadcast explicit to this app, and the idle below delivers it to
        // the service's receiver.
        app.sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_TOGGLE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_floating_btn_center, icon(button));
    }

    @Test
    public void hideBroadcastHidesAndVisibleShowsAgain() {
        start(0);
        ImageView button = floatingButtons().get(0);
        app.sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_HIDE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The same view instance is hidden rather than removed, which is why button can be checked
        // again after the second broadcast.
        assertEquals(View.GONE, button.getVisibility());

        app.sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_VISIBLE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
