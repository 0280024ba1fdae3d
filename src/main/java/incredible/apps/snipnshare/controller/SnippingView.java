/*
 * Lets the user drag out a rectangle on a full-screen translucent overlay and passes the finished,
 * sorted rectangle to a subclass through onPictureCaptured. Touch handling shares its state with
 * drawing: a down records the start point and sets isDown, each move rebuilds mPath as the current
 * rectangle and updates the last point, and an up clears that state before checking the size.
 * onDraw paints a light wash, then either the hint text when mPath is empty, or a cleared area, a
 * dashed red outline and cross markers at both corners.
 */
package incredible.apps.snipnshare.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import incredible.apps.snipnshare.R;

public abstract class SnippingView extends View {
    private Paint mPaint;
    private Paint textPaint = new Paint();
    private Paint plusPaint = new Paint();
    private Paint clearPaint = new Paint();
    /**
     * Used three ways: half the length of each corner cross arm, the minimum width and height of a
     * kept selection, and the pixel gap between the two hint lines.
     */
    private final int plusOffset = 30;

    /**
     * True from an accepted down until the next up or cancel; onActionMove and onActionUp do
     * nothing while it is false.
     */
    private boolean isDown = false;

    /**
     * Start and last points are both zero whenever no drag is in progress; onActionDown and onDraw
     * read that as "no selection".
     */
    private float startX = 0F;
    private float startY = 0F;
    private float lastX = 0F;
    private float lastY = 0F;

    private Path mPath = new Path();
    private final String hintText1;
    private final String hintText2;

    /**
     * On API 26 and above (greater than N_MR1) the window type is TYPE_APPLICATION_OVERLAY, below
     * it TYPE_SYSTEM_ALERT; the window covers the screen, takes no key focus and is translucent.
     */
    public static WindowManager.LayoutParams createLayoutParams() {
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
    }

    public SnippingView(Context context) {
        super(context);
        hintText1 = context.getString(R.string.hint_text1);
        hintText2 = context.getString(R.string.hint_text2);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        mPaint = createPaint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setAntiAlias(true);
        clearPaint.setColor(0x00000000);
        // CLEAR mode sets the covered pixels to transparent, so the selected area shows without
        // the white wash drawn in onDraw.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        plusPaint.setAntiAlias(true);
        plusPaint.setColor(Color.WHITE);
        plusPaint.setStrokeWidth(8);
        plusPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint.setAntiAlias(true);
        textPaint.setColor(0xffff0000);
        textPaint.setShadowLayer(6, 1, 1, 0x77000000);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(26);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void onDraw(Canvas canvas) {
        //draw transparent fill color
        canvas.drawColor(0x40FFFFFF);
        if (mPath.isEmpty()) {
            //draw instructions text
            drawText(canvas);
        } else {
            //draw stroke around selected area
            canvas.drawRect(startX, startY, lastX, lastY, clearPaint);
            canvas.drawPath(mPath, mPaint);
            // After an up the points are zeroed, so the cleared rectangle is empty and the markers
            // are skipped while the dashed outline stays until reset() empties mPath.
            if (startX > 0 || startY > 0) {
                //two lines at corners for adjustment
                canvas.drawLine(startX - plusOffset, startY, startX + plusOffset, startY, plusPaint);
                canvas.drawLine(startX, startY - plusOffset, startX, startY + plusOffset, plusPaint);
                canvas.drawLine(lastX - plusOffset, lastY, lastX + plusOffset, lastY, plusPaint);
                canvas.drawLine(lastX, lastY - plusOffset, lastX, lastY + plusOffset, plusPaint);
            }
        }
    }

    public void reset() {mPath.reset();}

    private void drawText(Canvas canvas) {
        // The hint sits at 80% of the canvas height, with the second line plusOffset pixels lower.
        float y = canvas.getHeight() * 0.8F;
        // CENTER alignment takes the canvas centre, so text wider than the canvas is cut evenly on
        // both sides.
        float x = canvas.getWidth() / 2F;

        canvas.drawText(hintText1, x, y, textPaint);
        canvas.drawText(hintText2, x, y + plusOffset, textPaint);
    }

    private Path createPath(MotionEvent event) {
        Path path = new Path();
        startX = event.getX();
        startY = event.getY();

        path.moveTo(startX, startY);
        return path;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() is not masked, so multi-pointer actions match no case; every event still
        // triggers a redraw and is consumed by returning true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:   onActionDown(event); break;
            case MotionEvent.ACTION_MOVE:   onActionMove(event); break;
            case MotionEvent.ACTION_UP:     onActionUp(event);   break;
            // A cancelled drag drops its start point, so the next down starts a new selection.
            case MotionEvent.ACTION_CANCEL: startX = 0F; startY = 0F; isDown = false; reset(); break;
        }
        invalidate();
        return true;
    }

    private void onActionMove(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        // Moves that arrive before an accepted down, or after an up or cancel, leave the rectangle
        // unchanged.
        if (!isDown) return;
        lastX = x; lastY = y;
        // Rebuilt on every move, so only the current rectangle is drawn and the path never grows.
        mPath.reset();
        mPath.addRect(startX, startY, x, y, Path.Direction.CCW);
    }

    private void onActionUp(MotionEvent event) {
        if (!isDown) return;
        final float x = event.getX();
        final float y = event.getY();
        // Sorted, so a drag up or to the left gives the same rectangle as one down and right.
        Rect rect = new Rect((int)startX, (int)startY, (int)x, (int)y);
        rect.sort();
        startX = 0F;
        startY = 0F;
        lastX = 0F;
        lastY = 0F;
        isDown = false;
        // Example: a drag from (100, 100) to (120, 300) sorts to width 20 and height 200; 20 is
        // under 30, so the outline is cleared and no capture is reported.
        if (rect.width() < plusOffset || rect.height() < plusOffset) {
            reset();
            return;
        }
        onPictureCaptured(rect);
    }

    abstract void onPictureCaptured(Rect rect);

    private Paint createPaint() {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(-1);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.MITER);

        Path path = new Path();
        path.addRect(0, 0, 20, 5, Path.Direction.CW);

        // Stamps the 20×5 rectangle every 30 pixels along the path, rotated to follow its
        // direction, giving 20-pixel dashes with 10-pixel gaps.
        mPaint.setPathEffect(new PathDashPathEffect(path, 30, 30, PathDashPathEffect.Style.ROTATE));
        mPaint.setColor(Color.RED);
        mPaint.setShadowLayer(3, 1, 1, Color.WHITE);
        return mPaint;
    }

    private void updateHistory(Path path) {
        mPath.reset();
        mPath.addPath(path);
    }

    private void onActionDown(MotionEvent event) {
        // A fresh path is started only when no start point is held; a down at exactly (0, 0)
        // leaves the start zero, so the next down starts over.
        if (startX == 0F && startY == 0F) {
            updateHistory(createPath(event));
            isDown = true;
        } else {
            isDown = true;
        }
    }
}
