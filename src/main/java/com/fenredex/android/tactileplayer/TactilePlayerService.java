package com.fenredex.android.tactileplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Main Service used to run TactilePlayer inordinarily. Recives Volume changing
 * intents and sends broadcast intents to the defined media player.
 * 
 */
public class TactilePlayerService extends Service {
	private static final String VOLUME_CHANGED_INTENT = "android.media.VOLUME_CHANGED_ACTION";
	private static final String SCREEN_ON_INTENT = "android.intent.action.SCREEN_ON";
	private static final String SCREEN_OFF_INTENT = "android.intent.action.SCREEN_OFF";
	/**
	 * Float divisor that turns System.nanoTime() differences into seconds.
	 */
	private static final float NANOSECONDS_TO_SECONDS = 1000000000; // 10^9

	private static final int INCREASE = 1;
	private static final int DECREASE = -1;
	private static final int NONE = 0;
	/**
	 * These values equal the toggle option spinner positions. A toggle fires once count exceeds
	 * the option, so after 2 events for a double press and 3 for a triple press.
	 */
	private static final int DOUBLE_PRESS = 1;
	private static final int TRIPLE_PRESS = 2;
	private static final float PAUSE_PLAY_TIME_INTERVAL = 1.2f;
	// Screen intents are ignored for this many seconds after a skip
	public static final float IGNORE_SCREEN_AFTER_SKIP_TIME = 4; // Four seconds
	public static final float INTITAL_DOUBLE_PRESS_TIME_INTERVAL = 0.25f;

	// reciever variable
	private BroadcastReceiver inputReciever;

	private Timer timer;
	private TactilePlayerSettings settings;

	// variables used for counting purposes I
	private long chainTimeFrameBegin;
	private int count;
	private long vcTimeFrameBegin;
	private int firstPressType;
	private long lastSkipSystemTime; // nanoseconds

	private Context context;

	private NotificationManager nManager; // notification manager

	// timer items
	private int runningTimeInSec;
	private int shutOffTime;

	private int oldVol;
	private int currentVol;
	private int maxVol;
	private int lastVol;

	private AudioManager audioManager;
	private MediaIntentController mediaController;

	/**
	 * All windows start at construction time. Because lastSkipSystemTime is now, screen events are
	 * ignored for the first IGNORE_SCREEN_AFTER_SKIP_TIME seconds.
	 */
	public TactilePlayerService() {
		super();
		runningTimeInSec = 0;
		chainTimeFrameBegin = System.nanoTime();
		count = 0;
		vcTimeFrameBegin = System.nanoTime();
		firstPressType = NONE;
		lastSkipSystemTime = System.nanoTime();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Creates all necessary variable, creates broadcast reciver and intent
	 * filter to respond tothose intents.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		TactilePlayerSettings.log("Created");
		// Create references
		context = getApplicationContext();
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		mediaController = new MediaIntentController(this);
		maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		lastVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		settings = new TactilePlayerSettings(this);

		// Create reciver and register it works
		inputReciever = new TPBroadcastReciver();
		IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(VOLUME_CHANGED_INTENT);
		theFilter.addAction(SCREEN_ON_INTENT);
		theFilter.addAction(SCREEN_OFF_INTENT);
		registerReceiver(inputReciever, theFilter);

		// Setup timer
		timer = new Timer();
		// Ticks every 1000 ms after a 1 s delay, and each tick counts as one second of running
		// time.
		timer.scheduleAtFixedRate(new TimeUp(), 1000, 1000);

		// create notification
		nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (settings.getUseNotifications()) {
			showOnNotification();
		}

		// The shutoff setting is read only once here, so a change takes effect on the next service
		// start.
		updateShutOffTime();

		// Send on intent
		Intent tpServiceOn = new Intent(TPWidgetProvider.TP_SERVICE_ON);
		sendBroadcast(tpServiceOn); // Intent used to allow for third party
		// applications to reference Tactile
		// Player service status

	}

	/**
	 * Cleans up all materials and stops receiving TactilePlayer intents.
	 */
	@Override
	public void onDestroy() {
		TactilePlayerSettings.log("Destroyed");
		// Removes the status notification posted by showOnNotification().
		nManager.cancelAll();
		timer.cancel();
		audioManager = null;
		mediaController = null;
		unregisterReceiver(inputReciever);

		// Send off intent
		Intent tpServiceOff = new Intent(TPWidgetProvider.TP_SERVICE_OFF);
		sendBroadcast(tpServiceOff); // Intent used to allow for third party
		// applications to reference Tactile
		// Player service status

		super.onDestroy();

	}

	// ------------------- Intent functions ----------------//

	/**
	 * Method executed when the onScreenPowerIntent responds in order to see if
	 * activity matches optimal settings.
	 */
	private void onScreenPowerIntent() {
		int toggleOption = settings.getToggleOption();

		// Option 0 means screen toggling is turned off.
		if (toggleOption != 0) {

			TactilePlayerSettings.log(count);

			float deltaTimeInSeconds = (System.nanoTime() - chainTimeFrameBegin)
					/ NANOSECONDS_TO_SECONDS;

			if (deltaTimeInSeconds < PAUSE_PLAY_TIME_INTERVAL) { // if it is
				// within this
				// time form it
				// works
				count++;

				if (toggleOption == TRIPLE_PRESS) {
					// For a triple press the 1.2 s window restarts at every event. For a double
					// press it stays anchored at the first event.
					chainTimeFrameBegin = System.nanoTime(); // reset the time
																// only if
					// three
				}

				if (count > toggleOption) {
					// A start time of 0 makes the next delta huge, so the next screen event opens
					// a fresh chain with count 1.
					chainTimeFrameBegin = 0;
					count = 0;

					mediaController.togglePausePlay();
					TactilePlayerSettings.log("toggle triggered");
					// Any toggle, previous or next resets the auto shutoff countdown.
					runningTimeInSec = 0; // reset the running time

				}

			} else { // If past pause play time interval make current time the
				// begin time
				chainTimeFrameBegin = System.nanoTime();
				count = 1;
			}

		}
	}

	/**
	 * Method executed when the volume changes intent responds and see if it
	 * meets the double press requirements and then acts accordingly
	 */
	private void doublePressMode() {
		float deltaTimeInSeconds = (System.nanoTime() - vcTimeFrameBegin)
				/ NANOSECONDS_TO_SECONDS;

		// If time of second consecutive double press is within the time span of
		// the initial press (predetermined and defined wih in the
		// TactilePlayerService)
		if (deltaTimeInSeconds < this.getDoublePressTimeInterval()) {
			// Clearing the start time makes the next volume event open a new window.
			vcTimeFrameBegin = 0; // reset time frame check to false
			currentVol = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			// if current volume is less than the last volume or the volume
			// is at
			// zero and the firstpresstype is a decrease then change the
			// volume
			// back to the previous volume and change songs back
			if (((currentVol < lastVol) || (currentVol == 0)) && firstPressType == DECREASE) {
				// Restores the volume from before the first press, so the two presses change
				// nothing audible, then skips back.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						oldVol, 0);
				lastVol = oldVol;
				// disables the screen intents for certain amount of time
				lastSkipSystemTime = System.nanoTime(); // current system time

				mediaController.prev();
				runningTimeInSec = 0; // reset the running time

			} else if (((currentVol <= lastVol) && (currentVol != maxVol))
					|| (firstPressType != INCREASE)) { // If current vol is
				// less
				// OR if volume max was
				// reached while holding up
				// button then do nothing
				lastVol = currentVol;
			} else { // Compliments parent statement
				/* There is no volume way to change song while at max volume */
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						oldVol, 0);
				lastVol = oldVol;
				// disables the screen intents for certain amount of time
				lastSkipSystemTime = System.nanoTime(); // current system time

				mediaController.next();
				runningTimeInSec = 0; // reset the running time
			}

		} else {
			// if initial button press begin the time frame check
			vcTimeFrameBegin = System.nanoTime();

			/*
			 * Store value of first press type (may be up or down) in case
			 * consecutive volume changes are detected within a short time span
			 */
			currentVol = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Being pinned at 0 or at max still counts as a press direction. If neither test
			// holds, firstPressType keeps its previous value.
			if ((currentVol < lastVol) || (currentVol == 0 && lastVol == 0)) {
				firstPressType = DECREASE;
				// stores the original volume for future use
				oldVol = lastVol;
			} else if ((currentVol > lastVol) || (currentVol == maxVol && lastVol == maxVol)) {
				firstPressType = INCREASE;
				// stores the original volume for future use
				oldVol = lastVol;

			}
			lastVol = currentVol;

		}

	}

	/**
	 * Method that gives if the screen intents should be ignored based on if the
	 * go through the following criteria 1. Phone is in call 2. A song was
	 * skipped within the last few seconds
	 * 
	 * @return true if the intent should be ignored, false otherwise
	 */
	private boolean ignoreScreenIntent() {
		float timeDiff = (System.nanoTime() - lastSkipSystemTime)
				/ NANOSECONDS_TO_SECONDS;
		TactilePlayerSettings.log("Time difference: " + timeDiff);
		// Screen events are dropped during a call and for 4 s after a skip.
		return isCallActive() || timeDiff < IGNORE_SCREEN_AFTER_SKIP_TIME;
	}

	// ------------------- Other helper functions ----------------//

	/**
	 * Method to get the time interval (delta time) that defines a double press.
	 * Base of 0.25s (250ms), increased by the response time offset setting
	 * 
	 * @return The time interval for catching a double press in TactilePlayer
	 *         (seconds)
	 */
	public float getDoublePressTimeInterval() {
		// For example, offset 3 gives 0.25 + 3 × 0.05 = 0.4 s.
		return INTITAL_DOUBLE_PRESS_TIME_INTERVAL
				+ settings.getResponseTimeOffset()
				* 0.05f;
	}

	// Update the shut off time after started
	private void updateShutOffTime() {
		int asSetting = settings.getAutoShutoffTime();
		// Maps the spinner positions to seconds: 1 h, 3 h, 8 h, or -1 for never. Any other value
		// leaves shutOffTime at 0, so the first timer tick stops the service.
		switch (asSetting) {
		case 0:
			shutOffTime = 3600;
			break;

		case 1:
			shutOffTime = 3600 * 3;
			break;

		case 2:
			shutOffTime = 3600 * 8;
			break;

		case 3:
			shutOffTime = -1;
			break;
		}
	}

	public boolean isMusicPlaying() {
		return audioManager.isMusicActive();
	}

	public boolean isCallActive() {
		return (audioManager.getMode() == AudioManager.MODE_IN_CALL);
	}

	// -------------- Notification Code ------------------------------
	private void showOnNotification() {
		int icon = R.drawable.icon;
		CharSequence tickerText = getString(R.string.tactilePlayerOn);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		CharSequence contentTitle = getString(R.string.tactilePlayerOn);
		CharSequence contentText = getString(R.string.clickToOpen);
		Intent notificationIntent = new Intent(context, TactilePlayerActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification
				.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		final int NOTIFY_ID = 1;

		// A fixed id means reposting replaces the notification instead of adding another.
		nManager.notify(NOTIFY_ID, notification);

	}

	// ----------------------- Class to create timer -------
	/**
	 * Timer task to tell service when to turn off the application
	 */
	private class TimeUp extends TimerTask {
		/**
		 * Check if the running time of TactilePlayer service has been exceeded
		 */
		@Override
		public void run() {
			if (shutOffTime != -1) {
				// runningTimeInSec only grows in this task, one per tick, and toggles and skips
				// reset it to 0.
				if (++runningTimeInSec >= shutOffTime) {
					stopSelf();
				}
			}

		}
	}

	// ----------------------- Class to recieve intents -----------------------//
	/**
	 * Broadcast Reciever used to respond to intents in order to function
	 * properly
	 */
	private class TPBroadcastReciver extends BroadcastReceiver {
		/**
		 * Seconds. At volume 0 or max, repeated events closer together than this are treated as
		 * duplicates.
		 */
		private static final float FILTER_DUPLICATE_INTENTS = 0.16f;
		/**
		 * 0 means no volume change has been handled yet.
		 */
		private long lastVolumeChangeTime = 0;

		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			TactilePlayerSettings.log(intentAction);
			// Volume changes are acted on only while music is playing.
			if (intentAction.equals(VOLUME_CHANGED_INTENT) && audioManager.isMusicActive()) {
				handleVolumeChange();
			} else if (intentAction.equals(SCREEN_ON_INTENT) || intentAction.equals(SCREEN_OFF_INTENT)) {
				if (!ignoreScreenIntent()) {
					handleScreenToggle(intentAction);
				}
			}

		}

		// ---------------------------------- Intent handling logic ------------//
		/**
		 * Determines if the double press will triggers the next/previous song
		 */
		private void handleVolumeChange() {
			if (!settings.getDisableSkipping()) {
				float deltaTime = (System.nanoTime() - lastVolumeChangeTime)
						/ NANOSECONDS_TO_SECONDS;
				TactilePlayerSettings.log(deltaTime);
				currentVol = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);

				/*
				 * If current volume and last volume are the same then the
				 * intent should be ignored (ignore extra intents)
				 */
				if (((lastVolumeChangeTime == 0) || (lastVol != currentVol))
						|| (((lastVol == maxVol || lastVol == 0) && (deltaTime >= FILTER_DUPLICATE_INTENTS)))) {
					doublePressMode();
					lastVolumeChangeTime = System.nanoTime();
				} else {
					// Keeps lastVol in sync even for a dropped event.
					lastVol = currentVol;
				}
			}

		}

		/**
		 * Determines if the double press will triggers the pause/play song
		 */
		private void handleScreenToggle(String action) {
			TactilePlayerSettings.log(action);
			onScreenPowerIntent();
		}
	}

}
