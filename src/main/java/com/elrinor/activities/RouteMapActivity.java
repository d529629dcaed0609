/*
 * Hosts the map fragment full screen, passing it this activity's launching extras, and offers a
 * details action that finishes back to the screen beneath.
 */
package com.elrinor.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrinor.Constants;
import com.elrinor.fragments.MapFragment;
import com.elrinor.ivn.R;

public class RouteMapActivity extends AlertFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the existing map fragment, so one is added
		// only on a fresh start.
		if (savedInstanceState == null) {
			final MapFragment map = MapFragment.newInstance(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(
					android.R.id.content, map, "fragment_map").commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_route_map, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;
		switch (item.getItemId()) {
			case R.id.action_details:
				finish();
				if (Constants.SUPPORTS_ECLAIR) {
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
