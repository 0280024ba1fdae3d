/*
 * Runs a snip end to end under Robolectric with native graphics. First the consent result goes to
 * SnippingShortcutLaunchActivity. SnippingService is then built from the Intent that activity
 * started, and a drag is made on its selection overlay. A frame drawn into SnippingController's
 * ImageReader is read as the screen, then saved under Pictures/SnippingTools, recorded through
 * FileHelper, and opened in EditorActivity. Two shadows stand in for the device: FrameImageReader
 * hands out the queued image, and AnsweringScanner calls back at once, with or without a Uri
 * depending on the static indexes flag. The order matters: start the session, drag, then draw the
 * frame, idling the looper between steps.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import incredible.apps.snipnshare.controller.SnippingController;
import incredible.apps.snipnshare.controller.SnippingView;
import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;
import incredible.apps.snipnshare.service.SnippingService;
import incredible.apps.snipnshare.service.SnippingShortcutService;
import incredible.apps.snipnshare.service.SnippingTileService;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The snip from its start. Stand-ins only for what the device does: the system's consent result,
 * the screen frame drawn into the ImageReader's surface, and a media scanner that answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SnipTest.FrameImageReader.class, SnipTest.AnsweringScanner.class})
public class SnipTest {

    /** acquireLatestImage never returns on the host; the next image is the latest one here. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class FrameImageReader extends ShadowNativeImageReader {
        @RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            // acquireNextImage hands out the oldest queued image; snip draws a single frame, so
            // that image is the one wanted.
            return reader.acquireNextImage();
        }
    }

    /** The device's scanner answers with the file's Uri, or with none when it could not index it. */
    @Implements(MediaScannerConnection.class)
    public static class AnsweringScanner {
        /**
         * Static, so it is shared by every test in the run; setUp resets it to true and only
         * snipWithoutScannerUriIsStoredWithFileUri sets it to false.
         */
        static boolean indexes;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path is answered, and the callback runs synchronously inside
            // scanFile; the mime types and any further paths are ignored.
            callback.onScanCompleted(paths[0], indexes ? Uri.fromFile(new File(paths[0])) : null);
        }
    }

    private Application app;
    private WindowManager windowManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Points FileHelper's store at this test's files folder again, so the asserts that expect
        // exactly one stored snap see only this test's entries.
        TestSnaps.freshStore(app);
        AnsweringScanner.indexes = true;
    }

    /** The consent screen's answer: a granted result carries the projection's Binder. */
    private static Intent grantedResult() {
        Bundle extras = new Bundle();
        // The binder goes under the projection extra's key, so the result has the shape of a
        // granted consent; a plain new Binder with nothing behind it is enough here.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        return new Intent().putExtras(extras);
    }

    private SnippingShortcutLaunchActivity answerConsent(int resultCode, Intent data) {
        SnippingShortcutLaunchActivity launch = Robolectric.buildActivity(SnippingShortcutLaunchActivity.class).setup().get();
        // The launch activity is expected to have asked for consent with startActivityForResult
        // during setup; receiveResult replays that exact request with the given code and data.
        Intent request = shadowOf(launch).getNextStartedActivityForResult().intent;
        shadowOf(launch).receiveResult(request, resultCode, data);
        return launch;
    }

    private ServiceController<SnippingService> startSession() {
        answerConsent(Activity.RESULT_OK, grantedResult());
        // Robolectric only records startService, so the Intent the launch activity sent is taken
        // here and the service is built from it by hand, receiving the same extras.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<SnippingService> session = Robolectric.buildService(SnippingService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }

    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Application overlays that are not ImageViews, so the shortcut service's floating
            // button is excluded and only the snip's own overlays are counted.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && !(view instanceof ImageView)) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        // obtain gives the same local and raw coordinates, and the event times step by 50 ms,
        // ending 100 ms after the DOWN.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File snipFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SnippingTools");
    }

    /** Drags the selection, then draws the screen frame: blue, with the region 40,60-140,130 red. */
    private ServiceController<SnippingService> snip(float fromX, float fromY, float toX, float toY) throws Exception {
        ServiceController<SnippingService> session = startSession();
        // Exactly one overlay, the selection view, must be present before the drag, or get(0)
        // below could pick another window.
        assertEquals(1, overlays().size());
        drag(overlays().get(0), fromX, fromY, toX, toY);
        // the selection overlay has left; the capture overlay asks for the frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // Reflection on the private field mImageReader of the controller singleton; renaming the
        // field breaks this helper, and it must already be set when the frame is drawn.
        Field readerField = SnippingController.class.getDeclaredField("mImageReader");
        readerField.setAccessible(true);
        Surface surface = ((ImageReader) readerField.get(SnippingController.getInstance())).getSurface();
        // lockHardwareCanvas and unlockCanvasAndPost queue one frame into the reader; native
        // graphics mode makes the pixels real.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(40, 60, 140, 130, red);
        surface.unlockCanvasAndPost(canvas);
        // One second of looper time lets the image be read, cropped, saved, scanned and the editor
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return session;
    }

    @Test
    public void snipSavesSelectedRegionWithWatermarkAndOpensEditor() throws Exception {
        // dragged up and to the left
        snip(140, 130, 40, 60);

        File[] saved = snipFolder().listFiles();
        assertEquals(1, saved.length);
        Bitmap snip = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(100, snip.getWidth());
        assertEquals(70, snip.getHeight());
        assertEquals(Color.RED, nearest(snip.getPixel(2, 2)));
        assertEquals(Color.RED, nearest(snip.getPixel(30, 30)));
        boolean watermark = false;
        for (int x = 30; x < 100; x++) {
            for (int y = 50; y < 70; y++) {
                // The crop is pure red, so its green channel stays low; any green above 160 in the
                // lower right, x 30 to 99 and y 50 to 69, must come from the watermark.
                watermark |= Color.green(snip.getPixel(x, y)) > 160;
            }
        }
        assertTrue("free flavour watermark in the corner", watermark);

        List<SnapFile> stored = FileHelper.getInstance().getAllList();
        assertEquals(1, stored.size());
        assertEquals(saved[0].getAbsolutePath(), stored.get(0).getPath());
        // Resolution is stored as width, an upper-case X, then height.
        assertEquals("100X70", stored.get(0).getResolution());

        Intent editor = nextStartedActivity(EditorActivity.class);
        // The editor gets the stored snap's id, so the saved file, the store entry and the editor
        // all refer to one snap.
        assertEquals(stored.get(0).id, editor.getStringExtra("id"));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void snipWithoutScannerUriIsStoredWithFileUri() throws Exception {
        AnsweringScanner.indexes = false;
        snip(40, 60, 140, 130);
        SnapFile stored = FileHelper.getInstance().getAllList().get(0);
        // With no Uri from the scanner the snap is still stored, under the file's own file Uri,
        // and the editor still opens.
        assertEquals(Uri.fromFile(new File(stored.getPath())), stored.getUri());
        assertEquals(stored.id, nextStartedActivity(EditorActivity.class).getStringExtra("id"));
    }

    @Test
    public void selectionBeyondFrameEndsSession() throws Exception {
        // The drag reaches x 2000, which this test treats as beyond the frame; the session then
        // removes its overlays and stops itself.
        ServiceController<SnippingService> session = snip(40, 60, 2000, 130);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(session.get()).isStoppedBySelf());
    }

    private static int nearest(int color) {
        // Maps colours close to red to exactly Color.RED so compression shifts still compare
        // equal; for example red 230, green 10, blue 20 becomes RED, and any other colour is
        // returned unchanged for the failure message.
        return Color.red(color) > 200 && Color.blue(color) < 60 ? Color.RED : color;
    }

    private Intent nextStartedActivity(Class<?> activity) {
        // Pops started activities until one matches, discarding the others; it throws
        // AssertionError when the queue runs out.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    @Test
    public void rectangleUnder30PixelsCapturesNothingAndOverlayStays() {
        startSession();
        View overlay = overlays().get(0);
        // The rectangle is 20 wide and 100 high; the width under 30 alone is enough to stop the
        // capture.
        drag(overlay, 40, 60, 60, 160);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, overlays().size());
        assertTrue(overlays().get(0) instanceof SnippingView);
        // Passes when the folder is missing or empty.
        assertFalse(snipFolder().exists() && snipFolder().list().length > 0);
    }

    @Test
    public void refusedPermissionStartsNoSessionAndStopEndsOne() {
        SnippingShortcutLaunchActivity launch = answerConsent(Activity.RESULT_CANCELED, null);
        // A refused consent finishes the launch activity and starts no service.
        assertTrue(launch.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // the default shortcut: the floating button, hidden while snipping
        ShadowSettings.setCanDrawOverlays(true);
        // No shortcut_type is stored here, so the service uses its default type, which shows the
        // floating button.
        Robolectric.buildService(SnippingShortcutService.class).create().startCommand(0, 1);
        // Drops the services started so far, so that startSession's getNextStartedService returns
        // the one the consent activity starts.
        shadowOf(app).clearStartedServices();
        ImageView button = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof ImageView) {
                button = (ImageView) view;
            }
        }
        ServiceController<SnippingService> session = startSession();
        assertEquals(1, overlays().size());
        // While the session runs the floating button is hidden.
        assertEquals(View.GONE, button.getVisibility());
        // the running notification's tap reaches StopServiceReceiver, which stops the service
        SnippingService service = session.get();
        try {
            shadowOf(service).getLastForegroundNotification().contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStoppedService returns the stopService call the receiver made.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(SnippingService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(View.VISIBLE, button.getVisibility());
        // Robolectric's stopService only records the call, so onDestroy runs here, and only then
        // are the overlays removed.
        session.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void tileTapStartsSnip() {
        SnippingTileService tile = Robolectric.buildService(SnippingTileService.class).create().get();
        tile.onStartListening();
        // onStartListening must run first, since it sets the tile active.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SnippingShortcutLaunchActivity.class.getName(), intent.getComponent().getClassName());
    }
}
