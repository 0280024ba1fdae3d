package incredible.apps.snipnshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Test helper: FileHelper keeps the store file of the first init in a static field, so each test
 * points it at its own files folder again; add stores a JPEG snap under the given id.
 */
final class TestSnaps {

    static void freshStore(Context context) throws Exception {
        Field file = FileHelper.class.getDeclaredField("_SNAPS_FILE");
        file.setAccessible(true);
        // Without this reset init would keep the previous test's store file.
        file.set(null, null);
        FileHelper.init(context);
    }

    static File add(Context context, String id, Bitmap bitmap) throws IOException {
        // The file is named after the id; a file with the same id is overwritten.
        File file = new File(context.getFilesDir(), id + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 90, so pixels read back may differ slightly from the bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        FileHelper.getInstance().addToJsonFile(id, new SnapFile(file,
                bitmap.getWidth() + "X" + bitmap.getHeight(), Uri.fromFile(file).toString()), false);
        return file;
    }
}
