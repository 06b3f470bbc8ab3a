/*
 * Checks that TestLayout opens as a list screen with no adapter, so after a full setup its list
 * view shows zero rows.
 */
package com.fenredex.android.tactileplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestLayoutTest {
	@Test
	public void opensAsAnEmptyListScreen() {
		TestLayout activity = Robolectric.buildActivity(TestLayout.class).setup().get();
		assertNull(activity.getListAdapter());
		assertEquals(0, activity.getListView().getCount());
	}
}
