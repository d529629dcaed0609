/*
 * Turns a selected place id into opening RouteDetailsActivity on that place, and while resumed
 * turns each ACTION_SHOW_ALERT broadcast into an AlertFragmentDialog for the place it names. The
 * alert is read by place_id from PlacesContentProvider.
 */
package com.elrinor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.elrinor.fragments.AlertFragmentDialog;
import com.elrinor.interfaces.OnPlaceSelectedListener;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;

/**
 * Opens a selected place in the details screen and, while resumed, shows a place's alert in a
 * dialog when ACTION_SHOW_ALERT arrives.
 */
public class AlertFragmentActivity extends SherlockFragmentActivity implements OnPlaceSelectedListener {

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so alerts reach this screen only while it
		// is in the foreground; a broadcast sent while paused is not received.
		registerReceiver(alertBroadcastReceiver, new IntentFilter("com.elrinor.ivn.intent.ACTION_SHOW_ALERT"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(alertBroadcastReceiver);
	}

	@Override
	public void onPlaceSelected(String placeId) {
		final Intent intent = new Intent(this, RouteDetailsActivity.class);
		intent.putExtra("com.elrinor.ivn.intent.EXTRA_PLACE_ID", placeId);
		// These flags bring a RouteDetailsActivity already in the task to the front instead of
		// stacking a new one, and finish() takes this screen off the back stack first.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		finish();
		startActivity(intent);
	}

	private void showAlert(String placeId) {
		final String[] projection = { "name", "alert_type", "alert_source" };
		final Cursor c = getContentResolver().query(PlacesContentProvider.CONTENT_URI, projection,
				"place_id = ?", new String[] { String.valueOf(placeId) }, null);
		if (c.moveToFirst()) {
			final String type = c.getString(c.getColumnIndex("alert_type"));
			final String source = c.getString(c.getColumnIndex("alert_source"));
			// An alert of type "photo", or one missing its type or source, opens no dialog;
			// otherwise the title fills R.string.alert_title with the place name.
			if (type != null && source != null && !TextUtils.equals(type, "photo")) {
				final String title = getString(R.string.alert_title, c.getString(c.getColumnIndex("name")));
				AlertFragmentDialog.newInstance(title, source).show(getSupportFragmentManager(), "fragment_alert");
			}
		}
		// Closed whether or not a row was found.
		c.close();
	}

	private BroadcastReceiver alertBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showAlert(intent.getStringExtra("com.elrinor.ivn.intent.EXTRA_PLACE_ID"));
		}
	};
}
