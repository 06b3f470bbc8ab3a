/*
 * Checks that the home-screen widget mirrors the service's state and that tapping it flips that
 * state. The service's on and off broadcasts reach the provider only after the main looper is
 * idled. The tap picks stop or start from the running-service list set through listServiceRunning,
 * so that list is always updated before the event it should affect.
 */
package com.fenredex.android.tactileplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TPWidgetProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static void assertStatus(View widget, String text, int color) {
		TextView status = (TextView) widget.findViewById(R.id.tpWidgetStatus);
		assertEquals(text, status.getText().toString());
		assertEquals(color, status.getCurrentTextColor());
	}

	private static void tap(View widget) {
		widget.findViewById(R.id.tpToggler).performClick();
		// The click fires the widget's PendingIntent broadcast; idling delivers it to the provider
		// before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void widgetShowsTheServiceStateAndTogglesIt() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		View widget = widgets.getViewFor(widgets.createWidget(TPWidgetProvider.class, R.layout.widget_layout));
		assertStatus(widget, "OFF", Color.WHITE);
		// The tap's PendingIntent names this provider and can't be changed by the launcher.
		PendingIntent toggle = PendingIntent.getBroadcast(app, 0, new Intent(app, TPWidgetProvider.class)
				.setAction(TPWidgetProvider.STATE_TOGGLE_BUTTON_PRESSED), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		assertTrue(toggle != null && shadowOf(toggle).isImmutable());

		TactilePlayerActivityTest.listServiceRunning(true);
		// Creating the service sends its on broadcast, which the widget shows once the looper
		// runs.
		ServiceController<TactilePlayerService> service = Robolectric.buildService(TactilePlayerService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertStatus(widget, "ON", Color.GREEN);

		tap(widget);
		assertEquals(TactilePlayerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		TactilePlayerActivityTest.listServiceRunning(false);
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertStatus(widget, "OFF", Color.WHITE);

		// Drops earlier start records so the next started service can only come from the tap
		// below.
		shadowOf(app).clearStartedServices();
		tap(widget);
		assertEquals(TactilePlayerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
