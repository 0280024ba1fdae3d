/*
 * Decides on each launch whether to ask the user for a store rating or to offer the paid edition,
 * and shows the matching dialog. shouldShowRate asks canShowRate first and falls through to
 * canShowPro only when no rating prompt is due. Both read the "review" preferences: canShowRate
 * raises the launch count on each call, and canShowPro then tests that same count. The two dialogs
 * share one Dialog field, so whichever is on screen blocks the other from opening. Each dialog's
 * button shows a thank-you state, then after a delay closes it and sends the user to feedback, the
 * store listing or the paid edition's listing.
 */
package incredible.apps.snipnshare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RatingBar;
import android.widget.TextView;

import incredible.apps.snipnshare.utils.Utils;

class AppRater {

    /**
     * Stays -1 until canShowRate first runs in this process. After that it holds the launch count,
     * which turns off canShowRate's short-interval rule for the rest of the process.
     */
    private static int appCount = -1;
    /**
     * Context for preferences, dialogs and every intent this class starts.
     */
    private Activity mActivity;
    /**
     * Holds whichever dialog was built last, rating or paid edition; its isShowing check stops a
     * second dialog from opening over the first.
     */
    private Dialog mRatingDialog;

    AppRater(Activity activity) {
        mActivity = activity;
    }

    /**
     * Reports whether the rating prompt is due and, as a side effect, raises the stored launch
     * count by one on every call, whether it returns true or false. With more than a day since the
     * last prompt, it fires when the count before the raise is 3 mod 10 (3, 13, 23...). Within a
     * day it fires only when the count is 5 mod 25 (5, 30, 55...), and only on the first call in
     * the process. Example: stored count 13, last prompt two days ago: 13 % 10 == 3, so it returns
     * true, saves 14 and stamps the time.
     */
    private boolean canShowRate() {
        SharedPreferences prefs = mActivity.getSharedPreferences("review", Activity.MODE_PRIVATE);

        // With no saved time this defaults to now, so the gap is about zero and a first run falls
        // into the within-a-day branch.
        long last_rate_time = prefs.getLong("last_rate_time", System.currentTimeMillis());
        long first_time = prefs.getLong("first_time", 0);

        if (first_time == 0) {
            prefs.edit().putLong("first_time", System.currentTimeMillis()).apply();
        }

        int appLaunchCount = prefs.getInt("app_launch_count", 0);

        boolean willShow = false;

        // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which fits in an int.
        if (System.currentTimeMillis() - last_rate_time > 1000 * 60 * 60 * 24) {
            willShow = appLaunchCount % 10 == 3;
        } else {
            // appCount < 0 holds only before the first call in this process, so later calls in the
            // same run can't meet this rule.
            willShow = appLaunchCount % 25 == 5 && appCount < 0;
        }

        // The count is raised before either branch saves, so both paths store the same new value.
        appLaunchCount++;
        appCount = appLaunchCount;

        if (willShow) {
            prefs.edit()
                    .putLong("last_rate_time", System.currentTimeMillis())
                    .putInt("app_launch_count", appLaunchCount)
                    .apply();

            return true;
        } else {
            prefs.edit().putInt("app_launch_count", appLaunchCount).apply();
            return false;
        }
    }


    /**
     * Always false in the "pro" flavor. Otherwise it fires at most once a day, when the launch
     * count is 2 mod 11; a missing last_pro_time defaults to 0, so the day rule passes on the
     * first check. Run after canShowRate in shouldShowRate, it sees the count that call just
     * raised, because apply updates the in-memory preferences at once. Example: stored 12 fails
     * both rate rules and becomes 13; 13 % 11 == 2, so the offer shows if a day has passed.
     */
    private boolean canShowPro() {
        if (BuildConfig.FLAVOR.equals("pro")) {
            return false;
        } else {
            SharedPreferences prefs = mActivity.getSharedPreferences("review", Activity.MODE_PRIVATE);

            long last_pro_time = prefs.getLong("last_pro_time", 0);
            int appLaunchCount = prefs.getInt("app_launch_count", 0);

            boolean willShow = (System.currentTimeMillis() - last_pro_time > 1000 * 60 * 60 * 24
                    && appLaunchCount % 11 == 2);

            if (willShow) {
                prefs.edit().putLong("last_pro_time", System.currentTimeMillis()).apply();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Opens the rating dialog at once, skipping the launch-count and time rules.
     */
    void showAlert() {
        showRatingView();
    }

    /**
     * Opens the paid-edition dialog at once; it still does nothing in the "pro" flavor.
     */
    void showPro() {
        showPremiumView();
    }

    /**
     * Returns true when a dialog was opened. canShowPro runs only when canShowRate says no, while
     * canShowRate runs on every call, so each call counts as one launch.
     */
    boolean shouldShowRate() {
        if (canShowRate()) {
            showRatingView();
            return true;
        } else if (canShowPro()) {
            showPremiumView();
            return true;
        }
        return false;
    }


    private void showPremiumView() {
        // The paid edition never offers itself.
        if (BuildConfig.FLAVOR.equals("pro")) return;

        // A visible dialog of either kind makes this call do nothing.
        if (mRatingDialog != null && mRatingDialog.isShowing()) {
            return;
        }

        mRatingDialog = new Dialog(mActivity);
        if (mRatingDialog.getWindow() != null)
            mRatingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mRatingDialog.setContentView(R.layout.layout_buypro_dialog);
        // Not cancelable, so back presses and outside taps do nothing; only the two buttons close
        // it.
        mRatingDialog.setCancelable(false);
        // Stretches the dialog across the screen width while its height follows the content.
        mRatingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        View btnRate = mRatingDialog.findViewById(R.id.btn_rate_now);
        mRatingDialog.findViewById(R.id.btn_rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRatingDialog != null) {
                    mRatingDialog.dismiss();
                }
            }
        });


        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps in the thanks title and hides the button row; INVISIBLE keeps its space so
                // the layout does not jump.
                mRatingDialog.findViewById(R.id.tv_thanks_title).setVisibility(View.VISIBLE);
                mRatingDialog.findViewById(R.id.tv_rate_title).setVisibility(View.GONE);
                mRatingDialog.findViewById(R.id.rel_bottom).setVisibility(View.INVISIBLE);
                // After 3 seconds the thank-you state gives way to the paid edition's store page.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A screen closed meanwhile has taken the dialog with it.
                        if (mActivity.isDestroyed()) return;
                        if (mRatingDialog != null) {
                            mRatingDialog.dismiss();
                        }
                        pro();
                    }
                }, 3000);
            }
        });

        mRatingDialog.show();
    }

    private void showRatingView() {
        // Same guard as the paid-edition dialog: a visible dialog of either kind makes this a
        // no-op.
        if (mRatingDialog != null && mRatingDialog.isShowing()) {
            return;
        }

        mRatingDialog = new Dialog(mActivity);
        if (mRatingDialog.getWindow() != null)
            mRatingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mRatingDialog.setContentView(R.layout.layout_rate_dialog);
        mRatingDialog.setCancelable(false);
        mRatingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final View btnRateNow = mRatingDialog.findViewById(R.id.btn_rate_now);
        // Rate Now stays disabled until the user picks a rating above 0. The rating bar's listener
        // below updates this.
        btnRateNow.setEnabled(false);
        final RatingBar mRatingBar = (RatingBar) mRatingDialog.findViewById(R.id.rating_bar);

        // A RatingBar's progress drawable is layered as background, secondary progress and
        // progress; each layer gets its own tint so empty, partly filled and filled stars look
        // different.
        LayerDrawable stars = (LayerDrawable) mRatingBar.getProgressDrawable();
        stars.getDrawable(0).setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(0x80f6b60c, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(2).setColorFilter(0xfff6b60c, PorterDuff.Mode.SRC_ATOP);

        // The stars start at 70% size and shrink to 35% once a rating is sent.
        mRatingDialog.findViewById(R.id.rating_con).setScaleX(0.7f);
        mRatingDialog.findViewById(R.id.rating_con).setScaleY(0.7f);

        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is false for the intro animation and its reset to 0, so only a touch by
                // the user can enable the button.
                btnRateNow.setEnabled(rating > 0.0f && fromUser);
            }
        });

        mRatingDialog.findViewById(R.id.btn_rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRatingDialog != null) {
                    mRatingDialog.dismiss();
                }
            }
        });

        btnRateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time so the delayed branch acts on the rating that was sent.
                final float value = mRatingBar.getRating();

                mRatingDialog.findViewById(R.id.tv_thanks_title).setVisibility(View.VISIBLE);
                mRatingDialog.findViewById(R.id.tv_rate_title).setVisibility(View.GONE);
                mRatingDialog.findViewById(R.id.rel_bottom).setVisibility(View.INVISIBLE);

                // A rating below 4 routes the user to feedback, and a rating of 4 or more goes to
                // the store. The same threshold is checked in the delayed runnable below, so the
                // two must stay in step.
                if (value < 4) {
                    ((TextView) mRatingDialog.findViewById(R.id.tv_thanks_title)).setText(R.string.txt_feedback_response_4);
                }

                // Locks the rating so the value captured above matches what stays on screen.
                mRatingBar.setEnabled(false);
                mRatingDialog.findViewById(R.id.rating_con).setScaleX(0.35f);
                mRatingDialog.findViewById(R.id.rating_con).setScaleY(0.35f);

                // Two seconds of thanks, then the dialog closes and the user moves on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A screen closed meanwhile has taken the dialog with it.
                        if (mActivity.isDestroyed()) return;
                        if (mRatingDialog != null) {
                            mRatingDialog.dismiss();
                        }

                        if (value < 4) {
                            feedback();
                        } else {
                            rates();
                        }
                    }
                }, 2000);
            }
        });

        mRatingDialog.show();

        // The intro animation sweeps the stars from 1 to 5 over 2 seconds after a 300 ms delay,
        // then onAnimationEnd resets them to 0. Only a pick by the user enables Rate Now, so the
        // animated stars are never taken as a rating.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mRatingBar, "rating", 1f, 5f);

        objectAnimator.setStartDelay(300);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setDuration(2000);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mRatingBar.setRating(0);
            }
        });

        objectAnimator.start();
    }

    /**
     * With a network, opens the feedback page in WebActivity with request code 201. Without one,
     * it offers an email chooser with the support recipient and a subject built from the app name,
     * request code 200. If the chooser can't start, the exception is swallowed and nothing opens.
     */
    private void feedback() {
        if (Utils.isNetworkAvailable(mActivity)) {
            Intent intent = new Intent(mActivity, WebActivity.class);
            intent.putExtra("page", "http://www.appmaker.example/feedback/");
            intent.putExtra("title", "Send Feedback");
            mActivity.startActivityForResult(intent, 201);
        } else {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Improvement suggestions for " + mActivity.getString(R.string.app_name));
                mActivity.startActivityForResult(Intent.createChooser(emailIntent, "Send feedback via"), 200);
            } catch (Exception ignore) {
            }
        }
    }

    private void rates() {
        try {
            // The market scheme opens the store app directly; when no app handles it,
            // startActivity throws and the catch falls back to the store's web page for the same
            // package.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(intent);
        } catch (Exception anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(intent);
        }
    }

    /**
     * Same store-app-then-web fallback as rates, aimed at this package name with ".pro" appended,
     * so a package x.y leads to the listing for x.y.pro.
     */
    private void pro() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName() + ".pro"));
            mActivity.startActivity(intent);
        } catch (Exception anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName() + ".pro"));
            mActivity.startActivity(intent);
        }
    }
}
