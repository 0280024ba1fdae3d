/*
 * Keeps the snipping shortcut available as a foreground service in one of three modes chosen by
 * the "shortcut_type" preference: a floating button only, a notification only, or both.
 * onStartCommand first checks the overlay permission, then maps the preference through getAction
 * and calls the matching show method. Each show method adds or keeps the FloatingView and posts
 * the foreground notification under id 311 at minimum or normal priority. showPermissionAlert
 * posts a notification leading to MainActivity and stops the service whenever overlay drawing is
 * not allowed. createNotificationChannel and isForeground are static helpers that SnippingService
 * also calls.
 */
package incredible.apps.snipnshare.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.RemoteViews;

import incredible.apps.snipnshare.MainActivity;
import incredible.apps.snipnshare.R;
import incredible.apps.snipnshare.SnippingShortcutLaunchActivity;
import incredible.apps.snipnshare.controller.FloatingView;
import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;
import incredible.apps.snipnshare.multiprocess.MultiProcessSharedPreferences;
import incredible.apps.snipnshare.utils.IConstants;

public class SnippingShortcutService extends Service implements IConstants {

    /**
     * Opened in onCreate, so it is ready before any start command reads the shortcut mode from it.
     */
    private MultiProcessSharedPreferences preferences;

    /**
     * From O on the service must be started with startForegroundService, which needs a
     * startForeground call soon after, as the notification paths in onStartCommand make. The mode
     * itself comes from the preference, not from this action.
     */
    public static void startShortcutService(@NonNull Context context, @NonNull String action) {

        Intent i = new Intent(context, SnippingShortcutService.class).setAction(action);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Overlay button owned by this service; created in onCreate and taken down in onDestroy
     * through hideFloating.
     */
    private FloatingView mFloatingView = null;

    @RequiresApi(Build.VERSION_CODES.O)
    public static String createNotificationChannel(Context context, String channelId, String channelName) {

        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(channelId) != null) {
            return channelId;
        }

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.enableVibration(false);
        notificationChannel.setBypassDnd(false);
        notificationChannel.setSound(null, null);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(notificationChannel);

        return channelId;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        preferences = MultiProcessPreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The button's toggle keeps its normal behaviour only while this service is running in the
        // foreground.
        mFloatingView = new FloatingView(this){
            @Override
            public void toggle() {
                if (isForeground(getApplicationContext())){
                    super.toggle();
                }else {
                    // Not running in the foreground: start snipping through the launch activity
                    startNotification(false);
                    Intent intent = new Intent(SnippingShortcutService.this, SnippingShortcutLaunchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // Without overlay permission neither the floating button nor the shortcut can work;
        // showPermissionAlert posts a notification and stops the service. A start through
        // startForegroundService must still reach startForeground before that stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startNotification(false);
                showPermissionAlert();
                return START_NOT_STICKY;
            }
        }

        // An unknown stored value still yields a mode, because getAction falls back to floating
        // only.
        int mType = preferences.getInt("shortcut_type", 0);
        String action = getAction(mType);

        Log.e("onStartCommand", "startId:" + startId + " action:" + action);

        if (action.equals("incredible.apps.snipnshare.ACTION_ONLY_FLOATING")) {

            showOnlyFloating();

        } else if (action.equals("incredible.apps.snipnshare.ACTION_ONLY_NOTIFICATION")) {

            showOnlyNotification();

        } else if (action.equals("incredible.apps.snipnshare.ACTION_SHOW_BOTH")) {

            showBoth();
        }

        // With the permission held this only returns true; if it is missing, it posts the alert
        // and stops the service.
        showPermissionAlert();

        return START_STICKY;
    }

    private void showOnlyNotification(){

        // Switching to notification-only removes a button left over from an earlier mode.
        if (mFloatingView != null && mFloatingView.isAdded()) hideFloating();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the current 311 notification before startNotification(true) posts it again at
        // normal priority.
        notificationManager.cancel(311);

        startNotification(true);
    }

    private void showOnlyFloating(){

        // Returns without posting again when the button is already shown, so a repeated start in
        // this mode changes nothing.
        if (mFloatingView == null || mFloatingView.isAdded()) return;

        showFloating();

        startNotification(false);
        // SnippingService, started with the "foreground" extra, posts its own notification and
        // stops right after.
        startService(SnippingService.newIntent(this));
    }

    private void showBoth(){

        if (mFloatingView != null && !mFloatingView.isAdded()) showFloating();

        startNotification(true);
    }

    /**
     * Synchronized with hideFloating so that adding and removing the view cannot interleave across
     * threads.
     */
    private synchronized void showFloating() {

        try {
            if (mFloatingView != null) mFloatingView.addView();
        } catch (Exception ex) {

            ex.printStackTrace();

            // An addView failure is treated like a missing overlay permission; the alert decides
            // whether the service stops.
            showPermissionAlert();
        }
    }

    @SuppressLint("NewApi")
    private boolean showPermissionAlert() {

        // Before M the overlay permission comes with the manifest, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }

        if (!Settings.canDrawOverlays(this)) {

            Notification.Builder builder = null;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this);
            } else {
                builder = new Notification.Builder(this, createNotificationChannel(this, "permission",
                        "Snipping Tool Permission"));
            }

            builder.setAutoCancel(true);
            builder.setContentTitle(getString(R.string.notification_permission_title));
            builder.setContentText(getString(R.string.notification_permission_msg));
            builder.setSmallIcon(android.R.drawable.stat_sys_warning);


            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity receives the permission to request in the "ask_permission" extra.
            intent.putExtra("ask_permission",
                    "android.permission.SYSTEM_ALERT_WINDOW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    13,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Id 313 keeps this alert apart from the foreground notification under 311, and
            // auto-cancel removes it once it is tapped.
            notificationManager.notify(313, builder.build());

            stopSelf();
            return false;
        }

        return true;
    }

    private synchronized void hideFloating() {

        if (mFloatingView != null && mFloatingView.isAdded()) mFloatingView.hide();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Layout parameters are recomputed on every configuration change, but only a view that is
        // on screen gets updated.
        if (mFloatingView != null) {
            mFloatingView.updateParam();
            if (mFloatingView.isAdded()) mFloatingView.update();
        }
    }

    /**
     * Builds the foreground notification from the custom layout: its settings button opens
     * MainActivity, and tapping the body opens SnippingShortcutLaunchActivity. Every call uses id
     * 311, so each one replaces the last; passing false only lowers it to minimum priority.
     */
    private void startNotification(boolean foreground) {

        Context context = getApplicationContext();
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.layout_notification);
        Intent settingsIntent = new Intent(this, MainActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationView.setOnClickPendingIntent(R.id.notification_button_setting_default,
                PendingIntent.getActivity(context,
                        11,
                        settingsIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        Intent launchIntent = new Intent(context, SnippingShortcutLaunchActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification.Builder builder = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context);
        } else {

            builder = new Notification.Builder(context,
                    createNotificationChannel(this, "foreground", "Snipping Tool Running"));

        }

        builder.setContent(notificationView)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setAutoCancel(true)
                .setContentIntent(
                        PendingIntent.getActivity(
                                this,
                                12,
                                launchIntent,
                                0));

        if (!foreground) {
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        startForeground(311, builder.build());
    }

    @Override
    public void onDestroy() {

        Log.e("onDestroy", "mFloatingView:" + (mFloatingView != null));

        // Removes the button before leaving the foreground, so no overlay outlives the service.
        hideFloating();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Looks this service up among the running services; true only if it is found and marked
     * foreground, false when it is not running.
     */
    public static boolean isForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SnippingShortcutService.class.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    /**
     * Maps the stored shortcut_type to an action: 0 gives floating only, 1 notification only and 2
     * both; any other value, such as 5, keeps the floating-only default.
     */
    public static String getAction(int i) {

        String action = "incredible.apps.snipnshare.ACTION_ONLY_FLOATING";

        switch (i) {
            case 0:
                action = "incredible.apps.snipnshare.ACTION_ONLY_FLOATING";
                break;

            case 1:
                action = "incredible.apps.snipnshare.ACTION_ONLY_NOTIFICATION";
                break;

            case 2:
                action = "incredible.apps.snipnshare.ACTION_SHOW_BOTH";
                break;

        }

        return action;
    }

}
