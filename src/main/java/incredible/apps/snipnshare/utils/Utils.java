/*
 * Helpers for network state, the real display size and a small blur. The blur shrinks the image to
 * a tenth and averages each pixel with its neighbours in a window of up to five by five, clipped
 * at the edges. It returns that small bitmap rather than one at the input size.
 */
package incredible.apps.snipnshare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class Utils {

    // The blur runs on a copy of this fraction of the size, which also softens it.
    private static final float BLUR_SCALE = 0.1f;
    /**
     * Pixels on each side of the centre; radius 2 gives a window of up to 5 by 5.
     */
    private static final int BLUR_RADIUS = 2;

    public static class ScreenInfo {
        public int width;
        public int height;
        public int density;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * The display's real size in pixels, status and navigation bars included, and its density
     * in dpi.
     */
    public static ScreenInfo getScreenInfo(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        ScreenInfo info = new ScreenInfo();
        info.width = metrics.widthPixels;
        info.height = metrics.heightPixels;
        info.density = metrics.densityDpi;
        return info;
    }

    /**
     * A box-blurred copy at a tenth of the size, done in plain Java.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        // At least 1 pixel per side: a 4 by 30 image gives 0.4, rounded to 0 and raised to 1, by
        // 3.
        int width = Math.max(1, Math.round(image.getWidth() * BLUR_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BLUR_SCALE));
        int[] pixels = new int[width * height];
        Bitmap.createScaledBitmap(image, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);

        int[] blurred = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = 0, g = 0, b = 0, count = 0;
                // The window is clipped to the image: at a corner only 3 by 3 = 9 pixels are
                // summed, and count divides by the pixels actually read.
                for (int j = Math.max(0, y - BLUR_RADIUS); j <= Math.min(height - 1, y + BLUR_RADIUS); j++) {
                    for (int i = Math.max(0, x - BLUR_RADIUS); i <= Math.min(width - 1, x + BLUR_RADIUS); i++) {
                        int pixel = pixels[j * width + i];
                        r += (pixel >> 16) & 0xFF;
                        g += (pixel >> 8) & 0xFF;
                        b += pixel & 0xFF;
                        count++;
                    }
                }
                // Alpha is forced opaque, and each channel is the integer mean of its window.
                blurred[y * width + x] = 0xFF000000 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888);
    }
}
