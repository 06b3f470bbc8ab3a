/*
 * Checks that each appendLog call adds exactly one line to TACTILE_PLAYER_LOG.txt at the root of
 * external storage.
 */
package com.fenredex.android.tactileplayer;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TactilePlayerSettingsTest {
	@Test
	public void appendLogAddsOneLinePerCall() throws Exception {
		TactilePlayerSettings.appendLog("first");
		TactilePlayerSettings.appendLog("second");
		File log = new File(Environment.getExternalStorageDirectory(), "TACTILE_PLAYER_LOG.txt");
		// The file must hold only these two lines, so nothing earlier in the test may have written
		// to it.
		assertEquals(Arrays.asList("first", "second"), Files.readAllLines(log.toPath()));
	}
}
