package com.fenredex.android.tactileplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity that pops up when you start the application used to select the
 * initial settings for Tactile Player
 * 
 * 
 */
public class TactilePlayerActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	public static final String TACTILE_PLAYER_SERVICE_NAME = "com.fenredex.android.tactileplayer.TactilePlayerService";

	private AlertDialog seeMoreAlert;
	private AlertDialog shareAlert;

	// Instance variables

	private TactilePlayerSettings settings;

	// GUI Components
	private ToggleButton serviceToggle;
	private CheckBox disableSkipping;
	private CheckBox useNotiBox;
	private Spinner tOpSpinner;
	private Spinner mediaPlayerSpinner;
	private Spinner aSOpSpinner;
	private SeekBar responseTimeSeekBar;
	private ImageView tpImage;
	private TextView responseTimeBox;

	/**
	 * Initialize values at start of activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// populate settings variable
		settings = new TactilePlayerSettings(this);

		// reference GUI compnenets
		referenceUI();
		// start service if not stated
		if (!isServiceRunning()) {
			startTPService();
		}

		// Update GUI aspects
		serviceToggle.setChecked(isServiceRunning());
		disableSkipping.setChecked(settings.getDisableSkipping());
		useNotiBox.setChecked(settings.getUseNotifications());
		responseTimeSeekBar.setProgress(settings.getResponseTimeOffset());
		// The label shows the double-press window in seconds: 0.25 plus 0.05 per step of the
		// offset. For example, offset 3 gives 0.4. This must stay in step with
		// TactilePlayerService.getDoublePressTimeInterval().
		responseTimeBox
				.setText(new StringBuilder(
						new DecimalFormat("#.##").format(TactilePlayerService.INTITAL_DOUBLE_PRESS_TIME_INTERVAL
								+ settings.getResponseTimeOffset()
								* 0.05))
						.append(getString(R.string.responseTimeLabel))
						.toString());
		
		// Add functionality to buttons
		serviceToggle.setOnClickListener(this);
		disableSkipping.setOnClickListener(this);
		tpImage.setOnClickListener(this);
		useNotiBox.setOnClickListener(this);
		// The seek bar listener is attached only after setProgress above, so setting the saved
		// value does not write it back through onProgressChanged.
		responseTimeSeekBar.setOnSeekBarChangeListener(this);

		// Make alert for seeing more apps when image is clicked
		createSeeMoreAlert();

		// Make alert for sharing
		createShareAlert();
		// showShareAlert() bumps the use counter, so each creation of the activity counts as one
		// use.
		if (showShareAlert())
			shareAlert.show();

	}

	/**
	 * When the activity is resumed, update the toggle button to the current
	 * state
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The service can stop on its own through auto shutoff, so the toggle is refreshed from
		// the real service state on every resume.
		serviceToggle.setChecked(isServiceRunning());
	}

	/**
	 * Handles events of the checkboxes
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// When the image is clicked show the alert offering to open the store
		case R.id.tpImage:
			this.seeMoreAlert.show();
			break;

		// When the serviceToggle is clicked start or stop the service based
		// on
		// the current state of the service
		case R.id.serviceToggle:
			// This acts on the actual service state rather than the toggle's checked state, so a
			// stale toggle cannot start a second copy or skip a stop.
			if (isServiceRunning())
				stopTPService();
			else
				startTPService();
			break;

		case R.id.useNoti:
			if (useNotiBox.isChecked()) {
				settings.setUseNotification(true);
			} else {
				settings.setUseNotification(false);
			}

			break;

		case R.id.disableSkipping:
			if (disableSkipping.isChecked()) {
				settings.setDisableSkipping(true);
			} else {
				settings.setDisableSkipping(false);
			}
			break;

		}
	}

	/**
	 * Changes the response time setting whenever the slider is moved.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		settings.setResponseTimeOffset(progress);
		responseTimeBox
				.setText(new StringBuilder(
						new DecimalFormat("#.##").format(TactilePlayerService.INTITAL_DOUBLE_PRESS_TIME_INTERVAL
								+ progress
								* 0.05))
						.append(getString(R.string.responseTimeLabel))
						.toString());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	// ----------------- Other helper functions ---------------- //

	/**
	 * Grabs reference of the GUI components from the main.xml
	 */
	private void referenceUI() {
		serviceToggle = (ToggleButton) findViewById(R.id.serviceToggle);
		disableSkipping = (CheckBox) findViewById(R.id.disableSkipping);
		useNotiBox = (CheckBox) findViewById(R.id.useNoti);
		tpImage = (ImageView) findViewById(R.id.tpImage);
		tOpSpinner = (Spinner) findViewById(R.id.tOpSpinner);
		aSOpSpinner = (Spinner) findViewById(R.id.autoShutoffSpinner);
		mediaPlayerSpinner = (Spinner) findViewById(R.id.mediaPlayerSpinner);
		responseTimeSeekBar = (SeekBar) findViewById(R.id.responseTimeOffset);
		responseTimeBox = (TextView) findViewById(R.id.responseTimeText);

		createMediaPlayerSpinner();
		createAutoShutoffSpinner();
		createToggleOptionSpinner();
	}

	// Create the Media player list
	private void createMediaPlayerSpinner() {
		// Adapter position 0 is the default entry and position n is validMusicPlayers.get(n - 1).
		// MediaPlayerSelectedListener depends on this one-off shift.
		IconifiedTextListAdapter iconListAdapter = new IconifiedTextListAdapter(
				this);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> validMusicPlayers = new ArrayList<ResolveInfo>();
		String currentPlayerPackage = settings.getSpecificPlayerPackage();
		String currentPlayerClass = settings.getSpecificPlayerClass();

		// 0 selects the default entry, and it stays 0 when the saved player is not among the
		// receivers found.
		int currentlySelected = 0; // default values
		/*
		 * Create a fake skip song button push and ask the package manager which
		 * receivers handle it
		 */
		long downTime = SystemClock.uptimeMillis() - 1;
		// The query needs a media-button intent carrying a next-track key event, so the package
		// manager lists the receivers that would take a skip.
		KeyEvent downKeyEvent = new KeyEvent(downTime, downTime,
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
		Intent skipSongIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		skipSongIntent.putExtra(Intent.EXTRA_KEY_EVENT, downKeyEvent);

		List<ResolveInfo> allMusicPlayers = pm.queryBroadcastReceivers(
				skipSongIntent, 0);
		// Add default values
		iconListAdapter
				.addItem(new IconifiedText(getString(R.string.defaultValue),
						null));

		// List out all music players and store then in a list data structure
		for (ResolveInfo player : allMusicPlayers) {
			// Receivers in com.android.settings answer media buttons too, but they are left out of
			// the player list.
			if (!player.activityInfo.packageName
					.equals("com.android.settings")) {
				try {
					IconifiedText iconListItem = new IconifiedText(pm
							.getApplicationLabel(player.activityInfo
									.applicationInfo), pm
							.getApplicationIcon(player.activityInfo.packageName));
					iconListAdapter.addItem(iconListItem);
					validMusicPlayers.add(player);
				} catch (PackageManager.NameNotFoundException e) {

				}
			}
		}

		// find and select the current media player based of saved data
		for (int i = 0; i < validMusicPlayers.size(); i++) {
			// If several receivers match the saved package and class, the last one wins.
			if (currentPlayerPackage
					.equals(validMusicPlayers.get(i).activityInfo.packageName)
					&& currentPlayerClass
							.equals(validMusicPlayers.get(i).activityInfo.name))
				currentlySelected = i + 1;
		}

		// if the saved player was not found make it no specific
		if (currentlySelected == 0) {
			// The saved player is gone, so the setting falls back to the same sentinels that
			// choosing the default entry writes.
			settings
					.setSpecificPlayerClass(TactilePlayerSettings.NO_SPECIFIC_CLASS_NAME_SET);
			settings
					.setSpecificPlayerPackage(TactilePlayerSettings.NO_SPECIFIC_PACKAGE_NAME_SET);

		}
		mediaPlayerSpinner.setAdapter(iconListAdapter);
		mediaPlayerSpinner.setSelection(currentlySelected);

		mediaPlayerSpinner
				.setOnItemSelectedListener(new MediaPlayerSelectedListener(
						this, validMusicPlayers));
	}

	// Create the auto shutoff list from string.xml
	private void createAutoShutoffSpinner() {
		ArrayAdapter<CharSequence> asAdapter = ArrayAdapter.createFromResource(
				this, R.array.autoShufoffTime,
				android.R.layout.simple_spinner_item);
		asAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		aSOpSpinner.setAdapter(asAdapter);

		// The spinner position is stored as the setting itself. The order of
		// R.array.autoShufoffTime must match the cases 0 to 3 in
		// TactilePlayerService.updateShutOffTime().
		aSOpSpinner.setSelection(settings.getAutoShutoffTime());

		aSOpSpinner.setOnItemSelectedListener(new AutoShutoffSelectedListener());
	}

	private class AutoShutoffSelectedListener implements
			AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			settings.setAutoShutoffTime(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// Create the toggle option list from string.xml
	private void createToggleOptionSpinner() {
		ArrayAdapter<CharSequence> toggleOptionAdapter = ArrayAdapter
				.createFromResource(this, R.array.tOptionArray,
						android.R.layout.simple_spinner_item);
		toggleOptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tOpSpinner.setAdapter(toggleOptionAdapter);

		// The position is stored as the setting. The service treats 0 as off, 1 as a double press
		// and 2 as a triple press, so R.array.tOptionArray must list them in that order.
		tOpSpinner.setSelection(settings.getToggleOption());

		tOpSpinner
				.setOnItemSelectedListener(new ToggleOptionSelectedListener());
	}

	private class ToggleOptionSelectedListener implements
			AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			settings.setToggleOption(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Maps a spinner position to a player. Position 0 writes the no-specific sentinels, and
	 * position n stores players.get(n - 1).
	 */
	private class MediaPlayerSelectedListener implements
			AdapterView.OnItemSelectedListener {
		private List<ResolveInfo> players;
		private TactilePlayerSettings settings;

		public MediaPlayerSelectedListener(Context context,
				List<ResolveInfo> players) {
			this.players = players;
			// This listener keeps its own settings object, separate from the activity's.
			settings = new TactilePlayerSettings(context);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			if (pos == 0) {
				settings
						.setSpecificPlayerPackage(TactilePlayerSettings.NO_SPECIFIC_PACKAGE_NAME_SET);
				settings
						.setSpecificPlayerClass(TactilePlayerSettings.NO_SPECIFIC_CLASS_NAME_SET);
			} else {
				settings.setSpecificPlayerPackage(players.get(pos - 1).activityInfo.packageName);
				settings.setSpecificPlayerClass(players.get(pos - 1).activityInfo.name);
			}
			TactilePlayerSettings.log("Package: "
					+ settings.getSpecificPlayerPackage());
			TactilePlayerSettings.log("Class: "
					+ settings.getSpecificPlayerClass());
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	// create alert that asks user to check out more apps by the same publisher
	private void createSeeMoreAlert() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
				.setMessage(R.string.seeMoreAlertMessage)
				.setCancelable(true)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										android.content.Intent.ACTION_VIEW);
								intent
										.setData(Uri
												.parse("http://play.google.com/store/search?q=pub:Sample Studio"));
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.notnow,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		seeMoreAlert = alertBuilder.create();
	}

	// shows alert that asks user to share application
	private void createShareAlert() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
				.setMessage(R.string.shareAlertMessage)
				.setCancelable(true)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								shareThis();
							}
						})
				// no ask later
				.setNeutralButton(R.string.notnow,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
				// do not ask again
				.setNegativeButton(R.string.never,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only this button sets the never-ask flag. "Not now" just closes
								// the dialog, so the alert comes back on a later eighth use.
								settings.setDontShowShareAgain(true);
							}
						});
		shareAlert = alertBuilder.create();
	}

	// shows alert every 8 times the application is open
	private boolean showShareAlert() {
		// The stored counter is this launch's number (1 on the first), so launches 8, 16, 24 and
		// so on show the alert. For example, a stored 8 shows it and is raised to 9.
		int usedCounter = settings.getUsedCounter();
		settings.setUsedCounter(usedCounter + 1);
		TactilePlayerSettings.log(usedCounter);
		return usedCounter % 8 == 0
				&& !settings.getDontShowShareAgain();
	}

	// launches dialog that asks what program to use to share
	private void shareThis() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.shareSubject));
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				getString(R.string.shareBodyMessage));
		startActivity(Intent.createChooser(shareIntent, getString(R.string.sharePromt)));
	}

	/**
	 * Checks if the service is currently running
	 * 
	 * @return true of service is running, false otherwise
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are scanned.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(100)) { // List of running
			// services
			if (service.service.getClassName().equals(TACTILE_PLAYER_SERVICE_NAME)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Start the tactile player service
	 */
	private void startTPService() {
		Intent serviceIntent = new Intent(this,
				TactilePlayerService.class);
		startService(serviceIntent);
	}

	/**
	 * Stop the tactile player service
	 */
	private void stopTPService() {

		Intent serviceIntent = new Intent(this,
				TactilePlayerService.class);
		stopService(serviceIntent);

	}
	
	/**
	 * Method used to reference string values from string.xml
	 * @param id is the id of the string
	 * @return the string of message associated with the id
	 */
	public String idToString(int id) {
		return getString(id);
	}
}
