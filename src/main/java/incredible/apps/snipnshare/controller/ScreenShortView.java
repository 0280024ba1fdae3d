package incredible.apps.snipnshare.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

/**
 * Overlay that stays on screen while one capture runs: it asks for the frame once it is attached,
 * then shows the captured region at its place for a moment.
 */
public abstract class ScreenShortView extends View {
    // Lets the screen redraw without the selection overlay before the frame is taken.
    private static final int SHOT_DELAY = 100;
    /**
     * How long, in ms, the captured region stays shown before onDone.
     */
    private static final int SHOW_TIME = 500;

    /**
     * Where the capture is drawn: its left and top position the bitmap in the full-screen overlay.
     */
    private final Rect mRect;
    private Bitmap mBitmap;

    /**
     * SnippingView's full-screen overlay, taking neither touch nor focus.
     */
    public static WindowManager.LayoutParams createLayoutParams(Context context) {
        // Keeps SnippingView's size and position; the flags are replaced outright, so every touch
        // passes through to the app below.
        WindowManager.LayoutParams params = SnippingView.createLayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return params;
    }

    public ScreenShortView(Context context, Rect rect) {
        super(context);
        mRect = rect;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Timed from attachment, so the delay starts only once the overlay is in the window.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                onTakeScreenShot();
            }
        }, SHOT_DELAY);
    }

    /**
     * Shows the captured bitmap at mRect, then hands the same bitmap and name to onDone after
     * SHOW_TIME.
     */
    public void onTaken(final Bitmap bitmap, final String fileName) {
        mBitmap = bitmap;
        invalidate();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                onDone(bitmap, fileName);
            }
        }, SHOW_TIME);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before onTaken, so the overlay stays transparent while the frame is
        // taken.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, mRect.left, mRect.top, null);
        }
    }

    /**
     * Runs on the main thread SHOT_DELAY ms after the view is attached.
     */
    public abstract void onTakeScreenShot();

    public abstract void onDone(Bitmap bitmap, String fileName);
}
