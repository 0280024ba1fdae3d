/*
 * Runs one snipping session as a started service: a start carrying a screen-capture result hands
 * it to the SnippingController singleton, which reports progress back through the listener
 * callbacks that move the STATE field. The capture and the end of snipping can report in either
 * order, so onCaptured and onEnd share mLock, and whichever comes second opens EditorActivity with
 * the saved id and stops the service. A start with only the "foreground" extra just posts the
 * foreground notification and stops. onDestroy releases the controller only when the state is not
 * ENDED, because the onCaptured path that follows ENDED releases it itself.
 */
package incredible.apps.snipnshare.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import incredible.apps.snipnshare.EditorActivity;
import incredible.apps.snipnshare.R;
import incredible.apps.snipnshare.controller.SnippingController;
import incredible.apps.snipnshare.multiprocess.MultiProcessPreferenceManager;
import incredible.apps.snipnshare.utils.IConstants;

public class SnippingService extends Service 
	implements SnippingController.IOnSnippingListener, IConstants {

    /**
     * Session progress as reported by the controller; onCaptured, onEnd and onDestroy each branch
     * on its current value.
     */
    public enum STATE { NONE, INITIALIZED, STARTED, CAPTURING, CAPTURED, ENDED };

	/**
	 * Makes the check of state and the saved id in onCaptured and onEnd one step, so the editor
	 * opens once whichever callback comes second.
	 */
	private Object mLock = new Object();

	private STATE state = STATE.NONE;

	/**
	 * Snip id kept by onEnd when it arrives before onCaptured; onCaptured then opens the editor
	 * with it.
	 */
	private String _idsaved = null;
	private Uri _uri = null;

	/**
	 * Builds the start intent carrying the screen-capture result code and data; onStartCommand
	 * needs both extras present to begin snipping.
	 */
	public static Intent newIntent(Context context, int resultCode, Intent data) {
		Intent intent = new Intent(context, SnippingService.class);
		intent.putExtra("result-code", resultCode);
		intent.putExtra("data", data);
		return intent;
	}

	/**
	 * Builds a start that only posts the notification: onStartCommand sees the "foreground" extra,
	 * calls startNotification(false) and then stops the service.
	 */
	public static Intent newIntent(Context context) {
		Intent intent = new Intent(context, SnippingService.class);
		intent.putExtra("foreground", false);
		return intent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The controller is set up once per service creation with this service as listener, before
		// any start command calls show.
		SnippingController.getInstance().init(this);
	}

				 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);

		if (intent != null && intent.hasExtra("result-code") && intent.hasExtra("data")) {

			int resultCode = intent.getIntExtra("result-code", Activity.RESULT_CANCELED);
			Intent data = intent.getParcelableExtra("data");

			// A canceled capture result or missing data ends the service without snipping, and
			// START_NOT_STICKY keeps it from being restarted.
			if (resultCode == Activity.RESULT_CANCELED || data == null) {
				stopSelf();
				return START_NOT_STICKY;
			} 

			// The floating button stays hidden while snipping and is shown again by the broadcast
			// in onEnd.
			sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_HIDE").setPackage(getPackageName()));
			SnippingController.getInstance().show(resultCode, data);

			// The notification id follows whether SnippingShortcutService runs in the foreground:
			// 312 if it does, otherwise 311.
			startNotification(SnippingShortcutService.isForeground(this));

			return START_STICKY;

		} else if (intent != null && intent.hasExtra("foreground")) {

			startNotification(intent.getBooleanExtra("foreground", false));
			stopSelf();

		} else {

			stopSelf();
		}

		return START_NOT_STICKY;
	}

	@Override
	public STATE getState() {
		return state;
	}

	@Override
	public void onCapturing() {
		state = STATE.CAPTURING;
	}

	@Override
	public void onStarted() {
		state = STATE.STARTED;
	}

	@Override
	public void onInitialized() {
		state = STATE.INITIALIZED;
	}

	@Override
	public void onCaptured() {

		synchronized (mLock) {

			// Snipping already ended: open the saved snip now
			if (state == STATE.ENDED) {

				if (_idsaved != null) {
					getApplicationContext().startActivity(EditorActivity.getIntent(getApplicationContext(), _idsaved));
				}

				// Releasing the controller here is why onDestroy skips destroy when the state is
				// ENDED.
				SnippingController.getInstance().destroy();
				stopSelf();
				return;
			}

			state = STATE.CAPTURED;
		}
	}

	@Override
	public void onEnd(String id, Uri uri) {

		synchronized (mLock) {

			sendBroadcast(new Intent("incredible.apps.snipnshare.ACTION_FLOATING_VISIBLE").setPackage(getPackageName()));

			// An id from an earlier end is cleared first, so a null id or uri leaves nothing for
			// onCaptured to open; the state still becomes ENDED.
			_idsaved = null;
			_uri = null;

			if (id != null && uri != null) {

				MultiProcessPreferenceManager.getDefaultSharedPreferences(this);

				// Capture already done: open the editor right away. The state stays CAPTURED, so
				// onDestroy then releases the controller.
				if (state == STATE.CAPTURED) {
					getApplicationContext().startActivity(EditorActivity.getIntent(getApplicationContext(), id));
					stopSelf();
					return;
				}

				// Capture not finished yet; opened from onCaptured
				_idsaved = id;
				_uri = uri;
			}

			state = STATE.ENDED;
		} 
	}

	@Override
	public void onDestroy() {

		if (state != STATE.ENDED) {
			SnippingController.getInstance().destroy();
		}
		
		stopForeground(true);
		_idsaved = null;
		_uri = null;
		super.onDestroy();
	}

	/**
	 * Posts this service's ongoing, minimum-priority notification and moves the service to the
	 * foreground; on O and later it uses the "foreground_snipping" channel from
	 * SnippingShortcutService.createNotificationChannel. Tapping it broadcasts to
	 * StopServiceReceiver.
	 */
	private void startNotification(boolean running) {

		Context context = getApplicationContext();

		String title = context.getString(R.string.notification_running_title);
		String content = context.getString(R.string.notification_running_content);

		Notification.Builder builder = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder = new Notification.Builder(context);
		} else {
            builder = new Notification.Builder(context, SnippingShortcutService.createNotificationChannel(this,
                    "foreground_snipping", "Snipping Tool Running Status"));
        }

		Intent intent = new Intent(context, StopServiceReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 14, 
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentTitle(title)
				.setContentText(content)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
				.setAutoCancel(false)
				.setOngoing(true)
				.setPriority(Notification.PRIORITY_MIN);


		startForeground(running ? 312 : 311, builder.build());
	}

	@Override
	public Context getContext() {
		return this;
	}

}
