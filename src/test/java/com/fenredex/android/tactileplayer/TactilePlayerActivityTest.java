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
	private final TactilePlayerSettings settings = new TactilePlayerSettings(app);

	private TactilePlayerActivity launch() {
		TactilePlayerActivity activity = Robolectric.buildActivity(TactilePlayerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void listServiceRunning(boolean running) {
		List<ActivityManager.RunningServiceInfo> services = Collections.emptyList();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, TactilePlayerService.class);
			services = Collections.singletonList(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	private static String text(TactilePlayerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String spinnerItem(Spinner spinner, int position) {
		return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithFreshSettingsAndStartsTheService() {
		TactilePlayerActivity activity = launch();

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
}
