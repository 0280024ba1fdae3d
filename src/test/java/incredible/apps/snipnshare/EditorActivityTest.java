/*
 * Robolectric tests of EditorActivity with native graphics, so drawn and decoded pixels are real.
 * An oversized EXIF-rotated snip is shown sampled and turned over a blurred background, with its
 * link marked disabled. A file that is no image leaves the view empty without closing the screen,
 * and an unknown id closes it. The share menu and the retake button start the expected activities.
 * Images load off the main thread, so the tests poll the looper until a drawable appears.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.utils.PhotoUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSnaps.freshStore(app);
    }

    /** Idles the main looper until the image, decoded off the main thread, is shown. */
    private static ImageView loadedImage(Activity editor) throws InterruptedException {
        ImageView image = (ImageView) editor.findViewById(R.id.image_screenshot);
        // Polls for up to 300 rounds of 10 ms, about three seconds, running main-thread work each
        // round so the result posted by the background decode reaches the view. It returns the
        // view even if nothing arrived, which the no-image test relies on.
        for (int i = 0; i < 300 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return image;
    }

    @Test
    public void showsLargeRotatedSnipTurnedWithinMaxSizeOverBlur() throws Exception {
        // wider than getMaxSize, black on the left, white on the right, stored turned by EXIF
        int width = PhotoUtils.getMaxSize() + 100;
        // With the default limit the picture is 2148 by 400, so the decode has to sample by 2.
        Bitmap picture = Bitmap.createBitmap(width, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(picture);
        // The clip limits drawColor to the left half.
        canvas.clipRect(0, 0, width / 2, 400);
        canvas.drawColor(Color.BLACK);
        File file = TestSnaps.add(app, "big", picture);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // Writes the orientation tag into the stored file, so the decode turns the picture a
        // quarter.
        exif.saveAttributes();

        Activity editor = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, "big")).setup().get();
        Bitmap shown = ((BitmapDrawable) loadedImage(editor).getDrawable()).getBitmap();
        // Sampling by 2 gives 1074 by 200, and the quarter turn swaps this to 200 by 1074, which
        // is width / 2 high.
        assertEquals(200, shown.getWidth());
        assertEquals(width / 2, shown.getHeight());
        // turned a quarter clockwise: the black left side is now on top
        assertTrue(Color.red(shown.getPixel(100, 10)) < 40);
        // The 40 and 215 thresholds leave room for compression and smoothing around pure black and
        // white.
        assertTrue(Color.red(shown.getPixel(100, shown.getHeight() - 10)) > 215);

        Bitmap background = ((BitmapDrawable) editor.findViewById(R.id.frame_blur).getBackground()).getBitmap();
        int middle = Color.red(background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
        // The centre of the blurred background lies on the border between the black and white
        // halves, so its mean falls between them.
        assertTrue("blurred edge is grey: " + middle, middle > 40 && middle < 215);
        // The stored link holds the DISABLED_ERROR marker, which SnapFile maps to the disabled
        // error message.
        assertEquals("DISABLED_ERROR", FileHelper.getInstance().getSnapFileById("big").getLink());
    }

    @Test
    public void fileThatIsNoImageLeavesViewEmpty() throws Exception {
        File file = TestSnaps.add(app, "text", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        FileOutputStream out = new FileOutputStream(file);
        // Replaces the picture with text, so the record and file remain but the decode returns
        // null.
        out.write("no image".getBytes("UTF-8"));
        out.close();

        Activity editor = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, "text")).setup().get();
        assertNull(loadedImage(editor).getDrawable());
        // A failed decode leaves the screen open rather than finishing it.
        assertFalse(editor.isFinishing());

        // closed before the decode ends: no load starts for the closed screen
        Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, "text")).create().destroy();
        // Gives any decode from the destroyed screen time to end, then delivers what it posted;
        // the test passes only if nothing throws.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unknownIdClosesScreen() {
        Activity editor = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, "none")).setup().get();
        // With no stored snap for the id, the editor finishes during setup.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void shareOpensChooserWithImageAndRetakeStartsSnip() throws Exception {
        File file = TestSnaps.add(app, "snap", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        Activity editor = Robolectric.buildActivity(EditorActivity.class, EditorActivity.getIntent(app, "snap")).setup().get();

        editor.findViewById(R.id.ib_share).performClick();
        // Chooses the share item from the popup that the share button opened.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is the file uri of the stored snap.
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        editor.findViewById(R.id.ib_retake).performClick();
        assertEquals(SnippingShortcutLaunchActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // Retake starts a new snip and closes the editor.
        assertTrue(editor.isFinishing());
    }
}
