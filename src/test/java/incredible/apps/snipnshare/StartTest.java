/*
 * Starts the app as Android would and checks the first screen. The manifest's Application must be
 * SnipperApp, and the launcher activity is found through the package manager and driven through
 * setup. The texts of the visible views are printed, and the decor view is drawn to
 * target/start.png. The screen must include the shortcut_both string, and SnippingShortcutService
 * must have been started.
 */
package incredible.apps.snipnshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import incredible.apps.snipnshare.service.SnippingShortcutService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the manifest's Application, then its launcher activity. Prints
 * the texts on the screen and writes target/start.png; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsSettingsAndStartsShortcutService() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SnipperApp);

        // The launcher activity comes from the manifest, not a fixed class, so the test follows
        // any change to it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println(text);
        }
        // Width and height come from the layout done in setup; createBitmap throws on a size of
        // zero.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target folder must already exist; FileOutputStream does not create folders.
        FileOutputStream out = new FileOutputStream(new File("target", "start.png"));
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        assertTrue(texts.contains(app.getString(R.string.shortcut_both)));
        // The first service started during startup must be the shortcut service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SnippingShortcutService.class.getName(), service.getComponent().getClassName());
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; the others are added depth first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
