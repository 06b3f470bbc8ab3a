/*
 * Runs the app end to end in Robolectric and prints what a user would see. It launches the main
 * activity with a launcher intent, then plays the system's part by running the service the
 * activity asked for and listing it as running. Only after that is the activity resumed and made
 * visible, so the toggle, the widget status and the notification list all reflect a running
 * service. The screen's controls, a freshly created widget's status text and the titles of posted
 * notifications go to standard output; nothing is asserted.
 */
package com.fenredex.android.tactileplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app in its host, Robolectric, as the launcher and the system would, and prints what
 * the screen, a home-screen widget and the notification bar show. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, TactilePlayerActivity.class);
		// Only create runs here; the remaining lifecycle steps wait until the service exists and
		// is listed as running.
		ActivityController<TactilePlayerActivity> screen = Robolectric.buildActivity(
				TactilePlayerActivity.class, launch).create();

		// The system's part: run the service the activity started and list it as running.
		Intent started = shadowOf(app).getNextStartedService();
		// startCommand(0, 1) passes no flags and start id 1, as for a first start.
		Robolectric.buildService(TactilePlayerService.class, started).create().startCommand(0, 1);
		TactilePlayerActivityTest.listServiceRunning(true);
		TactilePlayerActivity activity = screen.start().postCreate(null).resume().visible().get();

		System.out.println("== Screen");
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.serviceToggle);
		System.out.println("[" + toggle.getText() + "]");
		printCheckBox((CheckBox) activity.findViewById(R.id.useNoti));
		printCheckBox((CheckBox) activity.findViewById(R.id.disableSkipping));
		System.out.println("Response time: " + ((TextView) activity.findViewById(R.id.responseTimeText)).getText());
		printSpinner("Media player", (Spinner) activity.findViewById(R.id.mediaPlayerSpinner));
		printSpinner("Power button toggle", (Spinner) activity.findViewById(R.id.tOpSpinner));
		printSpinner("Auto shutoff", (Spinner) activity.findViewById(R.id.autoShutoffSpinner));

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(TPWidgetProvider.class, R.layout.widget_layout);
		System.out.println("== Widget");
		System.out.println("Status: " + ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.tpWidgetStatus)).getText());

		System.out.println("== Notifications");
		// Each posted notification contributes one title; with the notification setting off, the
		// service posts none.
		for (Notification notification : shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		}
	}

	private static void printCheckBox(CheckBox box) {
		System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
	}

	private static void printSpinner(String name, Spinner spinner) {
		SpinnerAdapter adapter = spinner.getAdapter();
		System.out.println(name + ":");
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so every position is
			// printed, not only rows the spinner has on screen.
			TextView item = (TextView) adapter.getView(i, null, spinner);
			System.out.println((i == spinner.getSelectedItemPosition() ? "  (o) " : "  ( ) ") + item.getText());
		}
	}
}
