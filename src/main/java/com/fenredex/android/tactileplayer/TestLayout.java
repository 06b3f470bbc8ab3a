/*
 * Shows a list screen, adding nothing beyond ListActivity's default creation.
 */
package com.fenredex.android.tactileplayer;

import android.app.ListActivity;
import android.os.Bundle;

public class TestLayout extends ListActivity {
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }
}
