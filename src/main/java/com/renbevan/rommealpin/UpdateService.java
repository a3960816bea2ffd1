package com.renbevan.rommealpin;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.renbevan.utils.Logger;

/**
 * Keeps a repeating Handler timer that sends BROADCAST_UPDATE every update_interval minutes while
 * automatic_updates is on. Both preferences default to 5 minutes and on.
 */
public class UpdateService extends Service implements TextToSpeech.OnInitListener {

	public static final String BROADCAST_UPDATE = "com.renbevan.rommealpin.UPDATE";

	private static final int NOTIFICATION_ID = 1;

	private static final String SERVICE_PREFIX = "com.renbevan.rommealpin.";

	private Handler updateHandler = new Handler();

	private NotificationManager noteManager;
	private SharedPreferences settings;

	private Intent updateBroadcast;

	@Override
	public void onCreate() {

		Logger.log("Service created");

		noteManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		noteManager.cancel(NOTIFICATION_ID);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		updateBroadcast = new Intent(BROADCAST_UPDATE);

		// The listener is kept in a field because SharedPreferences holds registered listeners
		// only weakly; a local instance could be collected and stop firing.
		settings.registerOnSharedPreferenceChangeListener(listener);

		start();

	}

	private void sendUpdateBroadcast() {
		getApplicationContext().sendBroadcast(updateBroadcast);
	}

	private void start() {

		if (noteManager != null) {
			noteManager.cancel(NOTIFICATION_ID);
		}

		// Restart
		updateHandler.removeCallbacks(updateTask);
		// update_interval is stored as a string of minutes: "5" gives 5 * 60 * 1000 = 300000 ms. A
		// non-numeric value makes parseLong throw.
		updateHandler.postDelayed(updateTask, Long.parseLong(settings.getString("update_interval", "5")) * 60 * 1000);

		Logger.log("Service started");

	}

	@Override
	public void onStart(Intent intent, int startid) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after killing it, and onCreate then
		// restarts the timer.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		if (noteManager != null) {
			noteManager.cancel(NOTIFICATION_ID);
		}

		// Without these the task would keep rescheduling itself after the service is gone.
		settings.unregisterOnSharedPreferenceChangeListener(listener);
		updateHandler.removeCallbacks(updateTask);

		Logger.log("Service destroyed");

	}

	public class ListenBinder extends Binder {
		public UpdateService getService() {
			return UpdateService.this;
		}
	}

	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

			if (key.equals("automatic_updates")) {

				if (prefs.getBoolean("automatic_updates", true)) {

					// Turning updates on restarts the countdown from now rather than from the last
					// broadcast.
					updateHandler.removeCallbacks(updateTask);
					updateHandler.postDelayed(updateTask, Long.parseLong(settings.getString("update_interval", "5")) * 60 * 1000);


				} else {

					// Turning updates off drops the pending task, so the loop stops until the
					// setting is turned on again.
					updateHandler.removeCallbacks(updateTask);

				}

			}

		}

	};

	private Runnable updateTask = new Runnable() {

		@Override
		public void run() {

			// When updates are off only the broadcast is skipped; the task still reschedules
			// itself below.
			if (settings.getBoolean("automatic_updates", true)) {

				sendUpdateBroadcast();

			}

			// Restart
			updateHandler.removeCallbacks(this);
			updateHandler.postDelayed(this, Long.parseLong(settings.getString("update_interval", "5")) * 60 * 1000);

		}

	};

	@Override
	public void onInit(int status) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ListenBinder();
	}

}
