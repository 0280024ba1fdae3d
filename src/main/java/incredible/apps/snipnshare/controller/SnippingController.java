/*
 * Drives a screenshot session through one shared instance: init prepares the output folder, show
 * puts a region-selection overlay on screen, and the chosen rectangle starts a media projection
 * that mirrors the screen into an ImageReader. The capture overlay sets canTakePicture when it
 * wants a frame. The image listener then crops that frame, writes a watermarked JPEG and stops the
 * projection. On the main thread it hands the result to the overlay, has the media scanner index
 * the file, records it and reports onEnd. The projection's stop callback frees the display, the
 * reader and the worker thread, which lets another shot start.
 */
package incredible.apps.snipnshare.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import incredible.apps.snipnshare.BuildConfig;
import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;
import incredible.apps.snipnshare.service.SnippingService;
import incredible.apps.snipnshare.utils.PhotoUtils;
import incredible.apps.snipnshare.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SnippingController {
    /**
     * The folder under Pictures; the pro flavour keeps its snips apart.
     */
    private static final String DIRECTORY_NAME = BuildConfig.FLAVOR.equals("pro") ? "SnippingToolPro" : "SnippingTools";
    private static final String DISPLAY_NAME = "screen_shot";
    /**
     * File names carry the capture time to the second, so two shots in the same second get the
     * same name.
     */
    private static final DateFormat imagefileFormat = new SimpleDateFormat(
            "'Snipping_'yyyy-MM-dd-HH-mm-ss'.jpg'", Locale.US);

    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;

    private static SnippingController _instance = new SnippingController();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private WindowManager mWindowManager;
    private MediaProjectionManager projectionManager;
    private IOnSnippingListener mListener;
    private SnippingView mSnippingView;
    private ScreenShortView mScreenShortView;
    private Handler mHandler;
    private boolean isScreenShotRunning = false;
    private HandlerThread mWorker;
    private MediaProjection projection;
    private VirtualDisplay display;
    /**
     * Gate between the capture overlay and the image listener: a frame is saved only after
     * onTakeScreenShot sets it, and each save clears it again, so one request yields one file.
     */
    private AtomicBoolean canTakePicture = new AtomicBoolean(false);
    private ImageReader mImageReader;
    private File outputImageRoot;
    private String outputFile;
    /**
     * Permission result passed to show, kept until startShot turns it into a MediaProjection.
     */
    private Intent data;
    private int resultCode;

    public static SnippingController getInstance() {
        return _instance;
    }

    /**
     * Output goes to a folder under the public Pictures directory. If that folder cannot be made,
     * the caller gets onEnd with nulls and never gets onInitialized.
     */
    public void init(IOnSnippingListener mListener) {
        this.mListener = mListener;
        mWindowManager = (WindowManager) mListener.getContext().getSystemService(Context.WINDOW_SERVICE);
        projectionManager = (MediaProjectionManager) mListener.getContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        File externalFilesDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        outputImageRoot = new File(externalFilesDirectory, DIRECTORY_NAME);
        if (!outputImageRoot.exists()) {
            if (!outputImageRoot.mkdirs()) {
                Toast.makeText(this.mListener.getContext(),
                        "Unable to create output directory.\nCannot record screen.",
                        Toast.LENGTH_SHORT).show();
                this.mListener.onEnd(null, null);
                return;
            }
        }
        mListener.onInitialized();
    }

    public void show(int resultCode, Intent data) {
        this.data = data;
        this.resultCode = resultCode;
        // The selection overlay removes itself before the shot starts, so it is gone before the
        // capture overlay is added.
        mSnippingView = new SnippingView(mListener.getContext()) {
            @Override
            public void onPictureCaptured(Rect rect) {
                if (mSnippingView != null) {
                    mWindowManager.removeViewImmediate(mSnippingView);
                    mSnippingView = null;
                }
                startShot(rect);
            }
        };
        mWindowManager.addView(mSnippingView, SnippingView.createLayoutParams());
        mListener.onStarted();
    }

    /**
     * Each overlay is removed only if present and its field is then cleared, so a second call
     * finds nothing to remove; stopProjection does nothing if no shot has ever run.
     */
    public void destroy() {
        if (mSnippingView != null) {
            mWindowManager.removeView(mSnippingView);
            mSnippingView = null;
        }
        if (mScreenShortView != null) {
            mWindowManager.removeView(mScreenShortView);
            mScreenShortView = null;
        }
        this.isScreenShotRunning = false;
        stopProjection();
    }

    private void startShot(Rect rect) {
        // The folder is checked again because it may be gone since init; a failure here only warns
        // and leaves the session as it is.
        if (!outputImageRoot.exists()) {
            if (!outputImageRoot.mkdirs()) {
                Toast.makeText(mListener.getContext(),
                        "Unable to create output directory.\nCannot take screenshot.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A live worker or a raised flag means a shot is still in progress, so a second rectangle
        // is dropped.
        if (mWorker != null) return;
        if (isScreenShotRunning) return;
        // If the service has left the STARTED state, the whole session is torn down instead of
        // capturing.
        if (mListener.getState() != SnippingService.STATE.STARTED) {
            destroy();
            mListener.onEnd(null, null);
            return;
        }
        Log.e("SS", rect.toShortString());
        this.isScreenShotRunning = true;
        mScreenShortView = new ScreenShortView(mListener.getContext(), rect) {
            @Override
            public void onTakeScreenShot() {
                Log.e("IMAGE", " value set true at: " + System.currentTimeMillis());
                canTakePicture.set(true);
            }

            @Override
            public void onDone(Bitmap bitmap, String fileName) {
                if (mScreenShortView != null) {
                    mWindowManager.removeView(mScreenShortView);
                    mScreenShortView = null;
                }
                mWorker = null;
                isScreenShotRunning = false;
                mListener.onCaptured();
            }
        };
        // Projection callbacks and all teardown run on this worker thread's looper, through
        // mHandler.
        mWorker = new HandlerThread(DISPLAY_NAME);
        mWorker.start();
        mHandler = new Handler(mWorker.getLooper());
        // resultCode and data come from show; getMediaProjection builds the projection from that
        // permission grant.
        projection = projectionManager.getMediaProjection(resultCode, data);
        Utils.ScreenInfo info = Utils.getScreenInfo(mListener.getContext());
        // The reader matches the full screen size in RGBA_8888 and holds at most 2 images, the
        // least that acquireLatestImage works with.
        mImageReader = ImageReader.newInstance(info.width, info.height, PixelFormat.RGBA_8888, 2);
        projection.registerCallback(new MediaProjectionStopCallback(), mHandler);
        // The virtual display renders the screen into the reader's surface, so frames start
        // arriving from here on.
        display = projection.createVirtualDisplay(DISPLAY_NAME, info.width, info.height, info.density,
                VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, null);

        if (mImageReader != null) {
            // With a null handler, the listener runs on the looper of the thread calling
            // startShot, not on the worker. Building the listener resets canTakePicture, so frames
            // that arrive before the overlay's request are dropped.
            mImageReader.setOnImageAvailableListener(new ImageAvailableListener(mListener.getContext(), info.width, info.height, rect), null);
        }
        mListener.onCapturing();
        // The capture overlay goes on screen last, once the projection is ready to serve its
        // request.
        mWindowManager.addView(mScreenShortView, ScreenShortView.createLayoutParams(mListener.getContext()));

    }

    private void stopProjection() {
        // mHandler stays null until the first shot starts, so before that there is nothing to
        // stop.
        if (mHandler == null) {
            return;
        }
        // The stop is posted to the worker; the stop callback then does the release work on that
        // same thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (projection != null) {
                    projection.stop();
                }
            }
        });
    }

    /**
     * Session callbacks for init, overlay shown, capture started, capture overlay closed and
     * session end. onEnd carries the stored id and Uri, or two nulls when init or a shot fails or
     * the session is ended early.
     */
    public interface IOnSnippingListener {
        void onInitialized();

        void onStarted();

        void onCapturing();

        void onCaptured();

        void onEnd(String id, Uri uri);

        Context getContext();

        SnippingService.STATE getState();
    }

    /**
     * Does all teardown on the worker: it releases the display, detaches and closes the reader,
     * drops the projection and quits the worker's looper. It then clears mWorker and
     * isScreenShotRunning so startShot accepts a new rectangle.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (display != null) {
                        display.release();
                    }

                    if (mImageReader != null) {
                        mImageReader.setOnImageAvailableListener(null, null);
                        mImageReader.close();
                    }
                    projection.unregisterCallback(MediaProjectionStopCallback.this);
                    projection = null;
                    // this runs on the worker, which ends once its queue is done
                    Looper.myLooper().quitSafely();
                    mWorker = null;
                    isScreenShotRunning = false;
                }
            });
        }
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        private final int mWidth, mHeight;
        private final Rect rect;
        private final Context context;

        ImageAvailableListener(@NonNull Context context, int width, int height, Rect rect) {
            this.context = context;
            this.mHeight = height;
            this.mWidth = width;
            this.rect = rect;
            canTakePicture.set(false);
        }

        @Override
        public synchronized void onImageAvailable(ImageReader imageReader) {

            Bitmap bitmap = null;
            FileOutputStream fos = null;
            Image image = null;
            try {
                // acquireLatestImage skips older queued frames. Every acquired image is closed in
                // finally, because the two-image reader can hand out no more images while it holds
                // ones that are not closed.
                image = mImageReader.acquireLatestImage();
                if (image != null && canTakePicture.get()) {
                    canTakePicture.set(false);
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be wider than the screen. For width 1080, pixel stride 4 and row
                    // stride 4352, rowPadding = 4352 - 4320 = 32 bytes, which is 8 extra pixels
                    // per row. The bitmap is therefore built 1088 px wide so copyPixelsFromBuffer
                    // matches the buffer layout.
                    int rowPadding = rowStride - pixelStride * mWidth;
                    // create bitmap
                    Bitmap fullImage = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
                    fullImage.copyPixelsFromBuffer(buffer);
                    String fName = imagefileFormat.format(new Date());
                    File imageFile = new File(outputImageRoot, fName);
                    outputFile = imageFile.getAbsolutePath();
                    fos = new FileOutputStream(outputFile);

                    // A selection rectangle is cut straight from the full frame, so it must lie
                    // inside the screen; without one, the padding columns are trimmed off the
                    // right.
                    if (rect != null) {
                        bitmap = Bitmap.createBitmap(fullImage, rect.left, rect.top, rect.width(), rect.height());
                    } else {
                        bitmap = Bitmap.createBitmap(fullImage, 0, 0, fullImage.getWidth() - (rowPadding / pixelStride), fullImage.getHeight());
                    }
                    // Saved as JPEG at quality 75 after the watermark is drawn. Only the full
                    // frame is recycled, because the cropped bitmap is still handed on.
                    PhotoUtils.watermarkBitmap(context, bitmap).compress(Bitmap.CompressFormat.JPEG, 75, fos);
                    fullImage.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed shot ends the projection and reports an empty end, so the session
                // tears down as a cancelled one does.
                stopProjection();
                mListener.onEnd(null, null);
                if (mScreenShortView != null) {
                    mScreenShortView.onDone(null, null);
                }
            } finally {
                // The stream and the image are released on every path; a non-null bitmap marks a
                // successful save and leads to delivery of the result.
                PhotoUtils.closeQuietly(fos);
                if (image != null) {
                    image.close();
                }

                if (bitmap != null) {
                    // release
                    stopProjection();
                    // Overlay and scanner work runs on the main thread, which reads outputFile
                    // there after this listener has returned.
                    if (mScreenShortView != null && !bitmap.isRecycled()) {
                        final Bitmap result = bitmap;
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                mScreenShortView.onTaken(result, outputFile);
                                // The scanner indexes the new file, and its callback is posted
                                // back to the main thread before the record is written.
                                MediaScannerConnection.scanFile(mListener.getContext(),
                                        new String[]{outputFile}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(final String path, final Uri uri) {
                                                mainThread.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String dimen = result.getWidth() + "X" + result.getHeight();
                                                        // Without the scanner's Uri the file's own one
                                                        // stands in.
                                                        Uri snapUri = uri != null ? uri : Uri.fromFile(new File(outputFile));
                                                        // The record keeps the file, its size written like
                                                        // "1080X720" and the Uri string, stored under an id
                                                        // made from the current time in hex; onEnd receives
                                                        // the same id.
                                                        SnapFile snapFile = new SnapFile(new File(outputFile), dimen, snapUri.toString());
                                                        String id = Long.toHexString(System.currentTimeMillis());
                                                        FileHelper.getInstance().addToJsonFile(id, snapFile, false);
                                                        mListener.onEnd(id, snapUri);
                                                    }
                                                });

                                            }
                                        });
                            }
                        });

                    }
                }
            }
        }
    }
}
