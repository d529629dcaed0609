package com.elrinor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elrinor.Constants;
import com.elrinor.Host;
import com.elrinor.ivn.R;
import com.elrinor.view.EmptyView;
import com.elrinor.view.ProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

	@Test
	public void launcherListsServedRoutesAndOpensOne() throws Exception {
		Host.startServer();
		final RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		assertTrue(list.getEmptyView() instanceof EmptyView);

		final Intent update = shadowOf(activity).peekNextStartedService();
		assertEquals(Constants.ROUTES_URL, update.getStringExtra("com.elrinor.ivn.intent.EXTRA_URL"));
		activity.sendBroadcast(new Intent("com.elrinor.ivn.intent.action.PROGRESS_UPDATE")
				.putExtra("com.elrinor.ivn.intent.EXTRA_PROGRESS_STATUS", true));
		Host.idle();
		assertTrue(list.getEmptyView() instanceof ProgressView);

		Host.runServices();
		Host.waitFor(() -> list.getCount() == 2);
		assertTrue(list.getEmptyView() instanceof EmptyView);
		final TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text);
		assertEquals("Old Town Walk", row.getText().toString());
		assertSame(Constants.APP_FONT, row.getTypeface());

		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		final Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("2", opened.getStringExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID"));
	}
}
