/*
 * Drives the settings screen through Robolectric and checks it against a TactilePlayerSettings
 * built on the same application, so what the screen saves can be read back and what is stored
 * shows on the next launch. listServiceRunning, which other tests share, stands in for the
 * system's running-service list that the toggle reads. Fake installed packages feed the
 * media-player spinner, and a launch counter stored in settings decides whether the share prompt
 * appears. Every step that posts work to the main thread, such as a spinner selection or a dialog
 * click, is followed by idling the main looper before its effect is checked.
 */
package com.fenredex.android.tactileplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TactilePlayerActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built on the same application as the activity, so both read and write the same stored
	 * values.
	 */
	private final TactilePlayerSettings settings = new TactilePlayerSettings(app);

	private TactilePlayerActivity launch() {
		// setup runs create, start, postCreate, resume and visible; the idle afterwards flushes
		// work those steps posted, such as spinner selection callbacks.
		TactilePlayerActivity activity = Robolectric.buildActivity(TactilePlayerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The system's part: lists TactilePlayerService as running, or nothing. */
	static void listServiceRunning(boolean running) {
		Application app = RuntimeEnvironment.getApplication();
		// With false the list stays empty, so the activity and the widget see no service running.
		List<ActivityManager.RunningServiceInfo> services = Collections.emptyList();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, TactilePlayerService.class);
			services = Collections.singletonList(info);
		}
		// Each call replaces the whole list, so a later call fully undoes an earlier one.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	private static String text(TactilePlayerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String spinnerItem(Spinner spinner, int position) {
		// Builds a new row view for the position instead of reading the spinner's on-screen child,
		// so it also works for rows that are not selected.
		return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		// Idling lets the click's listener, the dismissal and any activity start run before the
		// caller checks them.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithFreshSettingsAndStartsTheService() {
		TactilePlayerActivity activity = launch();

		// A plain launch, with no service listed, starts the service.
		assertEquals(new ComponentName(app, TactilePlayerService.class),
				shadowOf(app).getNextStartedService().getComponent());
		assertTrue(((CheckBox) activity.findViewById(R.id.useNoti)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.disableSkipping)).isChecked());
		assertEquals("0.45 seconds", text(activity, R.id.responseTimeText));
		Spinner toggleOption = (Spinner) activity.findViewById(R.id.tOpSpinner);
		assertEquals("Triple press", spinnerItem(toggleOption, toggleOption.getSelectedItemPosition()));
		Spinner shutoff = (Spinner) activity.findViewById(R.id.autoShutoffSpinner);
		assertEquals("3 hours", spinnerItem(shutoff, shutoff.getSelectedItemPosition()));
		Spinner players = (Spinner) activity.findViewById(R.id.mediaPlayerSpinner);
		assertEquals("Default", spinnerItem(players, players.getSelectedItemPosition()));
	}

	@Test
	public void toggleActsOnTheRealServiceState() {
		listServiceRunning(true);
		TactilePlayerActivity activity = launch();
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.serviceToggle);
		assertTrue(toggle.isChecked());

		// With the service listed as running, a click stops it and starts nothing.
		toggle.performClick();
		assertEquals(TactilePlayerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		listServiceRunning(false);
		// Once the list shows no service, a click starts it.
		toggle.performClick();
		assertEquals(TactilePlayerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		listServiceRunning(true);
		// Puts the button out of step with the service; onResume must read the running list again
		// and check the button.
		toggle.setChecked(false);
		activity.onResume();
		assertTrue(toggle.isChecked());
	}

	@Test
	public void settingsChangedOnTheScreenAreShownOnTheNextLaunch() {
		TactilePlayerActivity activity = launch();
		// Each click flips a default: notifications go from on to off, and skipping goes from
		// enabled to disabled.
		activity.findViewById(R.id.useNoti).performClick();
		activity.findViewById(R.id.disableSkipping).performClick();
		((SeekBar) activity.findViewById(R.id.responseTimeOffset)).setProgress(3);
		assertEquals("0.4 seconds", text(activity, R.id.responseTimeText));
		((Spinner) activity.findViewById(R.id.tOpSpinner)).setSelection(1);
		((Spinner) activity.findViewById(R.id.autoShutoffSpinner)).setSelection(3);
		// Spinner selections reach their listeners through posted work, so they are saved only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();

		TactilePlayerActivity next = launch();
		assertFalse(((CheckBox) next.findViewById(R.id.useNoti)).isChecked());
		assertTrue(((CheckBox) next.findViewById(R.id.disableSkipping)).isChecked());
		assertEquals(3, ((SeekBar) next.findViewById(R.id.responseTimeOffset)).getProgress());
		assertEquals("0.4 seconds", text(next, R.id.responseTimeText));
		assertEquals(1, ((Spinner) next.findViewById(R.id.tOpSpinner)).getSelectedItemPosition());
		assertEquals(3, ((Spinner) next.findViewById(R.id.autoShutoffSpinner)).getSelectedItemPosition());
	}

	/**
	 * Registers a package with a receiver that filters ACTION_MEDIA_BUTTON, a label set through
	 * nonLocalizedLabel so no resources are needed, and an icon. The icon is returned so a test
	 * can check that the spinner shows that exact object.
	 */
	private Drawable installPlayer(String packageName, String label, String receiver) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		ActivityInfo receiverInfo = new ActivityInfo();
		receiverInfo.packageName = packageName;
		receiverInfo.name = receiver;
		receiverInfo.applicationInfo = info.applicationInfo;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiverInfo);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(
				new ComponentName(packageName, receiver), new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		Drawable icon = new ColorDrawable(0xFF00AA00);
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, icon);
		return icon;
	}

	@Test
	public void mediaPlayerSpinnerListsInstalledPlayersAndStoresTheChoice() {
		Drawable icon = installPlayer("org.example.player", "Example Player", "org.example.player.MediaButtonReceiver");
		// The settings package's receiver is installed too but does not appear: the spinner holds
		// only Default and the example player.
		installPlayer("com.android.settings", "Settings", "com.android.settings.MediaButtonReceiver");
		TactilePlayerActivity activity = launch();
		Spinner players = (Spinner) activity.findViewById(R.id.mediaPlayerSpinner);

		assertEquals(2, players.getCount());
		assertEquals("Default", spinnerItem(players, 0));
		TextView entry = (TextView) players.getAdapter().getView(1, null, players);
		assertEquals("Example Player", entry.getText().toString());
		// assertSame shows the adapter uses the package manager's drawable as it is, so the bounds
		// it sets land on that object.
		assertSame(icon, entry.getCompoundDrawables()[0]);

		players.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing a row stores both the package and the receiver class, and a fresh launch
		// selects that row again.
		assertEquals("org.example.player", settings.getSpecificPlayerPackage());
		assertEquals("org.example.player.MediaButtonReceiver", settings.getSpecificPlayerClass());
		assertEquals(1, ((Spinner) launch().findViewById(R.id.mediaPlayerSpinner)).getSelectedItemPosition());

		// Back on Default, both stored values return to the not-set constants.
		players.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TactilePlayerSettings.NO_SPECIFIC_PACKAGE_NAME_SET, settings.getSpecificPlayerPackage());
		assertEquals(TactilePlayerSettings.NO_SPECIFIC_CLASS_NAME_SET, settings.getSpecificPlayerClass());
	}

	@Test
	public void savedPlayerThatIsGoneFallsBackToDefault() {
		// Names a player that is not installed, so no spinner row matches it.
		settings.setSpecificPlayerPackage("org.example.gone");
		settings.setSpecificPlayerClass("org.example.gone.MediaButtonReceiver");
		TactilePlayerActivity activity = launch();
		assertEquals(0, ((Spinner) activity.findViewById(R.id.mediaPlayerSpinner)).getSelectedItemPosition());
		// The launch also overwrites the stale choice, not just the selection shown on screen.
		assertEquals(TactilePlayerSettings.NO_SPECIFIC_PACKAGE_NAME_SET, settings.getSpecificPlayerPackage());
		assertEquals(TactilePlayerSettings.NO_SPECIFIC_CLASS_NAME_SET, settings.getSpecificPlayerClass());
	}

	@Test
	public void seeMoreAppsOpensTheStoreOnYesAndClosesOnNotNow() {
		TactilePlayerActivity activity = launch();
		activity.findViewById(R.id.tpImage).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button only closes the dialog; no activity starts.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		activity.findViewById(R.id.tpImage).performClick();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://play.google.com/store/search?q=pub:Sample Studio", store.getDataString());
	}

	private AlertDialog shareAlertOnLaunch(int launchesBefore) {
		// Stores launchesBefore + 1 before launching: shareAlertOnLaunch(6) stores 7 and gets no
		// prompt, while shareAlertOnLaunch(7) stores 8 and gets one.
		settings.setUsedCounter(launchesBefore + 1);
		// Forgets the dialog from any earlier launch, so only a dialog made by this launch can be
		// returned.
		ShadowAlertDialog.reset();
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void sharePromptComesOnEveryEighthLaunch() {
		assertNull(shareAlertOnLaunch(6));
		AlertDialog dialog = shareAlertOnLaunch(7);
		assertNotNull(dialog);

		// The positive button opens a chooser that wraps a plain-text send carrying the app's
		// subject and body strings.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(app.getString(R.string.shareSubject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.shareBodyMessage), share.getStringExtra(Intent.EXTRA_TEXT));

		// After the neutral button at count 16, the prompt still returns at 24; after the negative
		// button at 24, count 32 shows none.
		click(shareAlertOnLaunch(15), DialogInterface.BUTTON_NEUTRAL);
		assertNull(shadowOf(app).getNextStartedActivity());
		click(shareAlertOnLaunch(23), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shareAlertOnLaunch(31));
	}
}
