/*
 * Bitmap helpers: a decode that samples down to a size limit and applies EXIF rotation, a
 * watermark for builds other than the pro flavour, and a quiet close used on each stream the
 * decode opens. The decode opens the same uri up to three times, once for bounds, once for pixels
 * and once for EXIF, so the uri must be readable more than once.
 */
package incredible.apps.snipnshare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import incredible.apps.snipnshare.BuildConfig;
import incredible.apps.snipnshare.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class PhotoUtils {

    /**
     * Default limit in pixels for one bitmap side, read through getMaxSize.
     */
    private static final int MAX_SIZE = 2048;

    public static int getMaxSize() {
        return MAX_SIZE;
    }

    /**
     * Decodes with a power-of-two sample size so that no side exceeds maxSize, then turns the
     * bitmap by its EXIF orientation. Null when the stream holds no image.
     */
    public static Bitmap decodeSampledBitmapFromUriWithRotated(Context context, Uri uri, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, with no pixel memory.
        options.inJustDecodeBounds = true;
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(input, null, options);
        closeQuietly(input);

        options.inSampleSize = 1;
        // Example: a 2148-pixel side with maxSize 2048 gives 2148 / 1 > 2048, so the sample size
        // doubles to 2 and the side decodes to 1074. A side exactly at the limit keeps sample size
        // 1.
        while (options.outWidth / options.inSampleSize > maxSize || options.outHeight / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        closeQuietly(input);
        // A stream that holds no image decodes to null, which the caller gets back.
        if (bitmap == null) {
            return null;
        }

        int degrees = 0;
        // EXIF is read only from Android N on, where ExifInterface accepts a stream; on older
        // versions the bitmap comes back unturned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            input = context.getContentResolver().openInputStream(uri);
            int orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            closeQuietly(input);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 and 270 degrees the sides swap: a 2148 by 400 picture sampled by 2 is 1074 by 200
        // and comes out 200 by 1074.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * On the free flavour, a copy with the app's name drawn small in the lower right corner.
     */
    public static Bitmap watermarkBitmap(Context context, Bitmap bitmap) {
        // The pro flavour gets the same bitmap back, while the free one gets a new mutable copy,
        // so callers cannot count on either.
        if (BuildConfig.FLAVOR.equals("pro")) {
            return bitmap;
        }
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        // A twelfth of the shorter side, at least 12: a 600 by 400 bitmap gets 400 / 12 = 33.
        paint.setTextSize(Math.max(12, Math.min(result.getWidth(), result.getHeight()) / 12));
        paint.setTextAlign(Paint.Align.RIGHT);
        new Canvas(result).drawText(context.getString(R.string.app_name),
                result.getWidth() - 4, result.getHeight() - 4, paint);
        return result;
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is accepted, so callers need not check a stream that failed to open.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
