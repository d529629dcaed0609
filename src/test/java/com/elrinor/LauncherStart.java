/*
 * Runs the app's launch path as a smoke test and prints each route's text from the list. It uses
 * Host to start the content server, builds the launcher RoutesActivity, runs the sync services it
 * started and waits for the list to fill.
 */
package com.elrinor;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinor.activities.RoutesActivity;
import com.elrinor.ivn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app's launcher against the content server and prints the routes the
 * list shows. Run with `mvn -B test -Dtest=LauncherStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
	@Test
	public void start() throws Exception {
		Host.startServer();
		final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class, launch).setup().get();
		// The routes only appear once the sync service the activity started has run against the
		// content server.
		Host.runServices();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		// Any non-empty list is enough here; the row count is not fixed.
		Host.waitFor(() -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter rather than read from the ListView's
			// children, so rows outside the visible area are printed too.
			final TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text);
			System.out.println("Route: " + row.getText());
		}
	}
}
