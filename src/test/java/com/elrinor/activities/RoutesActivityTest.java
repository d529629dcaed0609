/*
 * Drives the routes list from a launcher start under Robolectric. The activity must queue an
 * update service carrying the routes URL. While a progress broadcast reports loading, the list
 * swaps its empty view for a progress view. It then shows the served rows and opens details for a
 * tapped row. A second case sets a user id that the served data has no routes for, then checks
 * that the list ends empty with its empty view shown, that the provider holds no rows and that no
 * started service is left pending.
 */
package com.elrinor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinor.Constants;
import com.elrinor.Host;
import com.elrinor.ivn.R;
import com.elrinor.providers.RoutesContentProvider;
import com.elrinor.view.EmptyView;
import com.elrinor.view.ProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

	@Test
	public void launcherListsServedRoutesAndOpensOne() throws Exception {
		Host.startServer();
		final RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		final View empty = list.getEmptyView();
		assertTrue(empty instanceof EmptyView);

		// peekNextStartedService, unlike getNextStartedService, leaves the intent queued, so the
		// later runServices call can still run this update.
		final Intent update = shadowOf(activity).peekNextStartedService();
		assertEquals(Constants.ROUTES_URL, update.getStringExtra("com.elrinor.ivn.intent.EXTRA_URL"));
		// The test sends the progress broadcast itself, so the progress state can be checked
		// before any data arrives; the checks after idle expect the receiver to have replaced the
		// empty view and hidden the original one.
		activity.sendBroadcast(new Intent("com.elrinor.ivn.intent.action.PROGRESS_UPDATE")
				.putExtra("com.elrinor.ivn.intent.EXTRA_PROGRESS_STATUS", true));
		Host.idle();
		final View progress = list.getEmptyView();
		assertTrue(progress instanceof ProgressView);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, empty.getVisibility());

		// The list count changes asynchronously after the update runs, so the test polls for two
		// rows instead of relying on one idle pass.
		Host.runServices();
		Host.waitFor(() -> list.getCount() == 2);
		assertTrue(list.getEmptyView() instanceof EmptyView);
		assertEquals(View.GONE, progress.getVisibility());
		// The row is built straight from the adapter with no convert view, so the text and
		// typeface checks cover a freshly inflated row.
		final TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text);
		assertEquals("Old Town Walk", row.getText().toString());
		assertSame(Constants.APP_FONT, row.getTypeface());

		// Position 1 is the second row, and it must open details with route id "2", sent as a
		// string extra.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		final Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("2", opened.getStringExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID"));
	}

	@Test
	public void emptyViewShowsWhenNoRoutesCame() throws Exception {
		Host.startServer();
		final Application app = RuntimeEnvironment.getApplication();
		// a user the server has no routes for: 404
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_user_id), "9").commit();
		final RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		Host.runServices();
		Host.idle();
		assertEquals(0, list.getCount());
		assertTrue(list.getEmptyView() instanceof EmptyView);
		assertTrue(list.getEmptyView().isShown());
		assertFalse(activity.findViewById(R.id.progress).isShown());
		// The provider is queried directly to show that the failed fetch stored nothing, not
		// merely that the list hides its rows.
		assertEquals(0, app.getContentResolver().query(RoutesContentProvider.CONTENT_URI, null, null, null, null).getCount());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
