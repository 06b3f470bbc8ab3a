/*
 * Exercises the background service through Robolectric by faking the events it listens for, volume
 * changes and screen on and off, and reading what it sends out: media-button broadcasts, started
 * service intents, notifications and its own on and off broadcasts. startPlaying sets up music at
 * volume 5, creates the service and waits a fixed number of real milliseconds. send and volumeTo
 * deliver each event by idling the main looper, and mediaKeys turns the recorded media-button
 * broadcasts into short strings and then clears them. Private counters are read and set by
 * reflection, so the auto shutoff can be tested without waiting hours.
 */
package com.fenredex.android.tactileplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TactilePlayerServiceTest {
	private static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

	private final Application app = RuntimeEnvironment.getApplication();
	private final TactilePlayerSettings settings = new TactilePlayerSettings(app);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);
	/** Whether the media-button broadcasts that reached an unaddressed receiver were ordered. */
	private final List<Boolean> ordered = new ArrayList<Boolean>();

	/** Music plays at volume 5; the service is made and the test waits past its first window. */
	private ServiceController<TactilePlayerService> startPlaying(long waitMillis) throws InterruptedException {
		// Music must count as active; the last block of the silence test shows that presses skip
		// nothing when it is not.
		shadowOf(audio).setIsMusicActive(true);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		ServiceController<TactilePlayerService> controller = Robolectric.buildService(TactilePlayerService.class).create();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ordered.add(isOrderedBroadcast());
				// Robolectric hands both keys of a press the same pending result; only the first
				// delivery sees it, and keeping it saves a second finish.
				goAsync();
			}
		}, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		Thread.sleep(waitMillis);
		// Drops the on broadcast and anything else sent so far, so mediaKeys sees only keys caused
		// by the test's own events.
		shadowOf(app).clearBroadcastIntents();
		return controller;
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void volumeTo(int volume) {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		send(VOLUME_CHANGED);
	}

	/** The media-button broadcasts sent since the last call, as "DOWN 87" and "UP 87". */
	private List<String> mediaKeys() {
		List<String> keys = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				keys.add((key.getAction() == KeyEvent.ACTION_DOWN ? "DOWN " : "UP ") + key.getKeyCode());
			}
		}
		// Clearing makes each call return only keys sent since the previous call, or since
		// startPlaying.
		shadowOf(app).clearBroadcastIntents();
		return keys;
	}

	private static List<String> press(int keyCode) {
		List<String> keys = new ArrayList<String>();
		keys.add("DOWN " + keyCode);
		keys.add("UP " + keyCode);
		return keys;
	}

	/**
	 * Reads private fields by name, so renaming runningTimeInSec or shutOffTime in the service
	 * makes these tests fail with NoSuchFieldException.
	 */
	private static Field field(String name) throws Exception {
		Field field = TactilePlayerService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void startPostsTheNotificationAndBroadcastsOnAndStopUndoesIt() {
		ServiceController<TactilePlayerService> controller = Robolectric.buildService(TactilePlayerService.class).create();
		// Creating the service alone, without a start command, posts the notification and sends
		// the on broadcast.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.tactilePlayerOn), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(new ComponentName(app, TactilePlayerActivity.class),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent());
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(VOLUME_CHANGED)).size());
		assertEquals(TPWidgetProvider.TP_SERVICE_ON, shadowOf(app).getBroadcastIntents().get(0).getAction());

		shadowOf(app).clearBroadcastIntents();
		controller.destroy();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(VOLUME_CHANGED)).isEmpty());
		assertEquals(TPWidgetProvider.TP_SERVICE_OFF, shadowOf(app).getBroadcastIntents().get(0).getAction());

		// With the notification setting off, creating another service posts nothing.
		settings.setUseNotification(false);
		Robolectric.buildService(TactilePlayerService.class).create();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void volumeDoublePressSkipsAndPutsTheVolumeBack() throws Exception {
		settings.setResponseTimeOffset(10);
		TactilePlayerService service = startPlaying(800).get();
		// Set high so the check below can see the skip reset it.
		field("runningTimeInSec").set(service, 1000);

		// Two raises inside the window count as a double press up: one NEXT press goes out, and
		// the volume returns from 7 to 5.
		volumeTo(6);
		volumeTo(7);
		assertEquals(press(KeyEvent.KEYCODE_MEDIA_NEXT), mediaKeys());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A skip starts the auto shutoff count again.
		assertTrue((Integer) field("runningTimeInSec").get(service) < 1000);

		volumeTo(4);
		volumeTo(3);
		assertEquals(press(KeyEvent.KEYCODE_MEDIA_PREVIOUS), mediaKeys());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Nothing is chosen, so every receiver gets the keys as ordered broadcasts.
		assertTrue(ordered.get(0));
	}

	@Test
	public void volumePressesSkipNothingWhenApartDisabledOrSilent() throws Exception {
		// With offset 0 the window is shorter than the 400 ms gap between the two raises below, so
		// they count as two single presses.
		settings.setResponseTimeOffset(0);
		startPlaying(400);
		volumeTo(6);
		Thread.sleep(400);
		volumeTo(7);
		assertTrue(mediaKeys().isEmpty());

		settings.setResponseTimeOffset(10);
		settings.setDisableSkipping(true);
		startPlaying(800);
		volumeTo(6);
		volumeTo(7);
		assertTrue(mediaKeys().isEmpty());

		settings.setDisableSkipping(false);
		startPlaying(800);
		// Music goes inactive after the service starts and the presses still send nothing, so
		// activity is checked as presses arrive.
		shadowOf(audio).setIsMusicActive(false);
		volumeTo(6);
		volumeTo(7);
		assertTrue(mediaKeys().isEmpty());
	}

	@Test
	public void powerButtonPressesTogglePlayback() throws Exception {
		settings.setResponseTimeOffset(10);
		TactilePlayerService service = startPlaying(4100).get();
		field("runningTimeInSec").set(service, 1000);

		// With the default toggle option, two screen events send nothing and the third sends one
		// play/pause press.
		send(Intent.ACTION_SCREEN_OFF);
		send(Intent.ACTION_SCREEN_ON);
		assertTrue(mediaKeys().isEmpty());
		send(Intent.ACTION_SCREEN_OFF);
		assertEquals(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), mediaKeys());
		// A toggle starts the auto shutoff count again.
		assertTrue((Integer) field("runningTimeInSec").get(service) < 1000);

		// No new service is made, so the option is read per event: after switching to option 1,
		// the next two events toggle.
		settings.setToggleOption(1);
		send(Intent.ACTION_SCREEN_ON);
		assertTrue(mediaKeys().isEmpty());
		send(Intent.ACTION_SCREEN_OFF);
		assertEquals(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), mediaKeys());

		// These three events under option 0 send nothing; the empty check after the in-call events
		// covers them as well.
		settings.setToggleOption(0);
		send(Intent.ACTION_SCREEN_ON);
		send(Intent.ACTION_SCREEN_OFF);
		send(Intent.ACTION_SCREEN_ON);

		settings.setToggleOption(1);
		// During a call, screen events under option 1 send no toggle.
		audio.setMode(AudioManager.MODE_IN_CALL);
		send(Intent.ACTION_SCREEN_OFF);
		send(Intent.ACTION_SCREEN_ON);
		assertTrue(mediaKeys().isEmpty());

		audio.setMode(AudioManager.MODE_NORMAL);
		volumeTo(6);
		volumeTo(7);
		// Discards the skip's keys; right after a volume skip, the two screen events that toggled
		// under option 1 send nothing.
		mediaKeys();
		send(Intent.ACTION_SCREEN_OFF);
		send(Intent.ACTION_SCREEN_ON);
		assertTrue(mediaKeys().isEmpty());
	}

	@Test
	public void autoShutoffStopsTheServiceWhenItsTimeIsUp() throws Exception {
		// Spinner positions map to shutOffTime in seconds: 1, 3 and 8 hours, and -1 at position 3,
		// which never shuts off.
		int[] seconds = { 3600, 3 * 3600, 8 * 3600, -1 };
		for (int position = 0; position < seconds.length; position++) {
			settings.setAutoShutoffTime(position);
			TactilePlayerService service = Robolectric.buildService(TactilePlayerService.class).create().get();
			assertEquals(seconds[position], field("shutOffTime").get(service));
		}

		settings.setAutoShutoffTime(0);
		TactilePlayerService service = Robolectric.buildService(TactilePlayerService.class).create().get();
		// One second short of the hour; the count advances on its own while the test sleeps,
		// without idling the main looper, and reaching 3600 makes the service stop itself.
		field("runningTimeInSec").set(service, 3599);
		Thread.sleep(1500);
		assertTrue(shadowOf(service).isStoppedBySelf());

		// A destroyed service's timer stops counting.
		ServiceController<TactilePlayerService> controller = Robolectric.buildService(TactilePlayerService.class).create();
		field("runningTimeInSec").set(controller.get(), 3599);
		controller.destroy();
		Thread.sleep(1500);
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());

		settings.setAutoShutoffTime(3);
		service = Robolectric.buildService(TactilePlayerService.class).create().get();
		// With -1, even a count far above every limit leaves the service running.
		field("runningTimeInSec").set(service, 1000000);
		Thread.sleep(1500);
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void mediaCommandsFollowTheChosenPlayer() throws Exception {
		settings.setResponseTimeOffset(10);
		// Choosing the stock player's package switches the service from media-button broadcasts to
		// starting player services directly.
		settings.setSpecificPlayerPackage(MediaIntentController.STOCK_SERVICE_PACKAGE);
		settings.setSpecificPlayerClass("com.android.music.MediaButtonIntentReceiver");
		startPlaying(800);
		shadowOf(app).clearStartedServices();
		volumeTo(6);
		volumeTo(7);
		// One double raise starts four services in this order, one per known player service, each
		// with its next action.
		String[][] commands = {
				{ MediaIntentController.STOCK_SERVICE_CLASS, MediaIntentController.STOCK_NEXT_ACTION },
				{ MediaIntentController.SAMSUNG_INT_SERVICE_CLASS, MediaIntentController.SAMSUNG_INT_NEXT_ACTION },
				{ MediaIntentController.SAMSUNG_CUST_SERVICE_CLASS, MediaIntentController.SAMSUNG_CUST_NEXT_ACTION },
				{ MediaIntentController.HTC_SERVICE_CLASS, MediaIntentController.HTC_NEXT_ACTION } };
		for (String[] command : commands) {
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(command[0], started.getComponent().getClassName());
			assertEquals(command[1], started.getAction());
		}
		assertTrue(mediaKeys().isEmpty());

		settings.setSpecificPlayerPackage("org.example.player");
		settings.setSpecificPlayerClass("org.example.player.MediaButtonReceiver");
		volumeTo(4);
		volumeTo(3);
		// Any other chosen player gets media-button broadcasts addressed to its receiver
		// component.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				assertEquals(new ComponentName("org.example.player", "org.example.player.MediaButtonReceiver"),
						intent.getComponent());
			}
		}
		assertEquals(press(KeyEvent.KEYCODE_MEDIA_PREVIOUS), mediaKeys());
		// Addressed broadcasts go out unordered, unlike the ordered ones sent when no player is
		// chosen.
		assertFalse(ordered.get(0));
	}
}
