/*
 * Keeps a draggable overlay button on top of other apps for a Service. addView builds the
 * ImageView, puts it in its own window, wires touch and click handling and registers a receiver
 * for show, hide and re-snap broadcasts. hide undoes all of that so addView can run again. Touch
 * handling records the drag distance in diffX and diffY, and the click handler reads them to tell
 * a tap, which opens the snipping screen, from a drag, after which update snaps the button to the
 * nearest screen edge. The screen size cached by updateParam drives both the start position and
 * the snapping.
 */
package incredible.apps.snipnshare.controller;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import incredible.apps.snipnshare.MainActivity;
import incredible.apps.snipnshare.R;
import incredible.apps.snipnshare.SnippingShortcutLaunchActivity;
import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;

public class FloatingView {

    private final WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParam;
    private Service mContext;

    private ImageView mFloatingImage;
    private int width = 0;
    private int height;
    private BroadcastReceiver mRreceiver;
    /**
     * Set to true only in the runnable posted after the window is added, and back to false in
     * hide; toggle, update and the receiver do nothing while it is false.
     */
    private boolean mAdded = false;
    /**
     * Time of the previous ACTION_DOWN in milliseconds, compared with the next press to spot a
     * second press within 300 ms.
     */
    private long lastPressTime;
    /**
     * Drag offset of the latest gesture, written by the touch listener and read by the click
     * listener, which runs after ACTION_UP has set them.
     */
    private int diffY = 0;
    private int diffX = 0;

    public FloatingView(Service context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The overlay window type depends on the API level: above N_MR1 it is
        // TYPE_APPLICATION_OVERLAY, otherwise TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE leaves key
        // input with the app underneath.
        mLayoutParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        // With top-left gravity, x and y are plain pixel offsets from the screen's top-left
        // corner, which the drag and snap arithmetic assumes.
        mLayoutParam.gravity = Gravity.START | Gravity.TOP;
        // The screen size must be known before addView computes the start position.
        updateParam();
    }

    public void toggle() {
        // Ignored until the button is in place; NEW_TASK is needed because the start comes from a
        // Service, not an Activity.
        if (mContext == null || !mAdded) return;
        Intent intent = new Intent(mContext, SnippingShortcutLaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void addView() throws Exception {
        // A non-null mFloatingImage marks a button already shown, so repeated calls add nothing
        // until hide clears it.
        if (mWindowManager != null && mFloatingImage == null) {
            mFloatingImage = new ImageView(mContext);
            mFloatingImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Starts about two thirds across and a quarter down, at least 150 px from the right
            // edge and 100 px from the top; a 1080 x 1920 screen gives x = min(720, 930) = 720 and
            // y = max(480, 100) = 480.
            mLayoutParam.x = Math.min((int) (width * 2 / 3f), width - 150);
            mLayoutParam.y = Math.max((int) (height / 4f), 100);

            try {
                mWindowManager.addView(mFloatingImage, mLayoutParam);
            } catch (Exception e) {
                // Nothing was added, so a later call may try again.
                mFloatingImage = null;
                throw e;
            }
            // update reads the view's width and height, so mAdded is raised, and the first snap
            // done, only in a runnable queued on the view after it is added.
            mFloatingImage.post(new Runnable() {
                @Override
                public void run() {
                    mAdded = true;
                    update();
                }
            });
            try {
                mFloatingImage.setOnTouchListener(new View.OnTouchListener() {
                    // This is the same object as mLayoutParam, so moving it here also moves the
                    // position that update() later snaps from.
                    WindowManager.LayoutParams paramsF = mLayoutParam;

                    // Remember some things for interaction
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;


                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                // Clearing the offsets on every press means a press with no
                                // movement counts as a tap in onClick.
                                diffY = diffX = 0;
                                long pressTime = System.currentTimeMillis();
                                // double tap opens the main screen; its touch is consumed, so no
                                // click opens the snipping screen again
                                boolean doubleTap = pressTime - lastPressTime <= 300;
                                if (doubleTap) {
                                    mContext.startActivity(new Intent(mContext, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                                lastPressTime = pressTime;
                                // The start position and the raw touch point are kept so each move
                                // can place the button at the start plus the finger's travel.
                                initialX = paramsF.x;
                                initialY = paramsF.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();

                                return doubleTap;
                            }

                            // Returning false below lets the view's own handling see the release
                            // and fire onClick, which reads the offsets set here.
                            case MotionEvent.ACTION_UP:
                                mLayoutParam = paramsF;
                                diffX = (int) (event.getRawX() - initialTouchX);
                                diffY = (int) (event.getRawY() - initialTouchY);
                                break;

                            case MotionEvent.ACTION_MOVE:
                                diffX = (int) (event.getRawX() - initialTouchX);
                                diffY = (int) (event.getRawY() - initialTouchY);
                                // Moves under 30 px on both axes are swallowed without moving the
                                // button, so a slightly shaky tap still counts as a tap; a travel
                                // of (20, 10) leaves it in place.
                                if (Math.abs(diffX) < 30 && Math.abs(diffY) < 30) return true;

                                paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                                paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                                // update image view
                                mFloatingImage.setImageResource(R.drawable.ic_floating_btn_center_big);

                                // Update the layout with new X & Y coordinate
                                try {
                                    mWindowManager.updateViewLayout(mFloatingImage, paramsF);
                                } catch (Exception e) {

                                }

                                return true;

                        }
                        return false;
                    }
                });

                mFloatingImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same 30 px limit as ACTION_MOVE: a short press opens the
                        // snipping screen, and a real drag ends with the button snapped to an
                        // edge.
                        if (Math.abs(diffX) < 30 && Math.abs(diffY) < 30) {
                            toggle();
                            return;
                        }
                        update();
                    }
                });
            } catch (Exception e) {

            }

            // The receiver lives on the Service context and is unregistered in hide; each action
            // takes effect only while the button is added.
            mRreceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() == null) return;
                    if (intent.getAction().equals("incredible.apps.snipnshare.ACTION_FLOATING_VISIBLE")) {
                        if (mFloatingImage != null && mAdded) {
                            mFloatingImage.setVisibility(View.VISIBLE);
                            update();
                        }
                    }
                    if (intent.getAction().equals("incredible.apps.snipnshare.ACTION_FLOATING_HIDE")) {
                        if (mFloatingImage != null && mAdded) {
                            // GONE hides the button but keeps its window, so a visible broadcast
                            // can bring it back and re-snap it.
                            mFloatingImage.setVisibility(View.GONE);
                        }
                    } else if (intent.getAction().equals("incredible.apps.snipnshare.ACTION_FLOATING_TOGGLE")) {
                        if (mFloatingImage != null && mAdded) {
                            update();
                        }
                    }

                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("incredible.apps.snipnshare.ACTION_FLOATING_VISIBLE");
            filter.addAction("incredible.apps.snipnshare.ACTION_FLOATING_TOGGLE");
            filter.addAction("incredible.apps.snipnshare.ACTION_FLOATING_HIDE");
            mContext.registerReceiver(mRreceiver, filter);
        }
    }

    public void updateParam() {
        if (mWindowManager == null) return;
        width = mWindowManager.getDefaultDisplay().getWidth();
        height = mWindowManager.getDefaultDisplay().getHeight();
    }

    public void update() {
        if (!mAdded) return;
        // With the float_screen preference on, the button keeps its position and only shows the
        // centre icon; no layout update is made.
        boolean isFloatCenter = MultiProcessPreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("float_screen", false);
        if (isFloatCenter) {
            mFloatingImage.setImageResource(R.drawable.ic_floating_btn_center);
        } else {
            // Checks run in the order bottom, top, right, left, so a button near a corner snaps
            // vertically first. On a 1920 px tall screen with a 100 px view, y = 1800 gives 1900
            // >= 1870, so y becomes 1920 - 50 = 1870 and half the button sits past the bottom
            // edge.
            if (mLayoutParam.y + mFloatingImage.getHeight() >= height - 50) {
                mFloatingImage.setImageResource(R.drawable.ic_floating_btn_bottom);
                mLayoutParam.y = height - mFloatingImage.getHeight() / 2;
            } else if (mLayoutParam.y + mFloatingImage.getHeight() <= 150) {
                mFloatingImage.setImageResource(R.drawable.ic_floating_btn_top);
                mLayoutParam.y = 0;
            } else if (mLayoutParam.x + mFloatingImage.getWidth() >= width / 2) {
                mFloatingImage.setImageResource(R.drawable.ic_floating_btn_right);
                mLayoutParam.x = width - mFloatingImage.getWidth() / 2;
            } else if (mLayoutParam.x + mFloatingImage.getWidth() <= width / 2) {
                mFloatingImage.setImageResource(R.drawable.ic_floating_btn_left);
                mLayoutParam.x = 0;
            }
            try {
                mWindowManager.updateViewLayout(mFloatingImage, mLayoutParam);
            } catch (Exception e) {

            }
        }
    }

    public final void hide() {
        if (mWindowManager == null) {
            return;
        }
        if (mFloatingImage != null) {
            try {
                // removeViewImmediate takes the window down at once. State is reset even if it
                // throws, so a later addView builds a new button and registers a new receiver.
                mWindowManager.removeViewImmediate(mFloatingImage);
            } catch (Exception e) {

            }
            mFloatingImage = null;
            mAdded = false;
            if (mRreceiver != null) {
                mContext.unregisterReceiver(mRreceiver);
            }
            mRreceiver = null;

        }
    }

    public final boolean isAdded() {
        return mAdded;
    }
}
