/*
 * Shows one route's places as swipeable detail pages and links them to the route map and to place
 * alerts. onCreate starts the location and notification services with the launching extras and
 * asks a loader for the route's places. onLoadFinished then builds the pager once and opens the
 * requested place. mSelectedPlaceId is shared state: intents and page swipes set it, and the map
 * action and showAlert read it. Alerts arrive as a new intent carrying the show-alert extra, or as
 * a broadcast that the receiver turns into such an intent, and are handled at the next onResume.
 */
package com.elrinor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrinor.Constants;
import com.elrinor.Media;
import com.elrinor.Place;
import com.elrinor.adapters.DetailsFragmentPagerAdapter;
import com.elrinor.fragments.QuizDialogFragment;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.services.FakeNotificationService;
import com.elrinor.services.UserLocationService;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class RouteDetailsActivity extends SherlockFragmentActivity implements
	LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

	private ViewPager mPager;
	private TitlePageIndicator mIndicator;
	private DetailsFragmentPagerAdapter mAdapter;
	private String mRouteId;
	private String mSelectedPlaceId;
	/**
	 * Set by onNewIntent when the intent asks for an alert; onResume then calls showAlert, which
	 * clears it so each request opens at most once.
	 */
	private boolean showAlertOnNextResume = false;
	
	/**
	 * Once the first back press sets this, it stays set, so any later back press finishes the
	 * activity.
	 */
	private boolean readyToExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_details);

		mRouteId = getIntent().getStringExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID");
		mSelectedPlaceId = getIntent().getStringExtra("com.elrinor.ivn.intent.EXTRA_PLACE_ID");

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		
		// Both services receive the same extras as this activity, so they see the route and place
		// ids it was launched with.
		startService(new Intent(this, UserLocationService.class).putExtras(getIntent().getExtras()));
		startService(new Intent(this, FakeNotificationService.class).putExtras(getIntent().getExtras()));

		// Loader id 0 is the only loader here; its cursor arrives in onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopService(new Intent(this, UserLocationService.class));
		stopService(new Intent(this, FakeNotificationService.class));
		// Dropping the saved map center and zoom makes the next route map fit its pins again,
		// because RouteMapActivityNew only zooms to the pins while any of these keys is missing.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit()
			.remove(getString(R.string.pref_map_center_lat))
			.remove(getString(R.string.pref_map_center_lon))
			.remove(getString(R.string.pref_map_zoom)).commit();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		setIntent(newIntent);
		mSelectedPlaceId = newIntent.getStringExtra("com.elrinor.ivn.intent.EXTRA_PLACE_ID");
		// Before the places have loaded, onLoadFinished opens mSelectedPlaceId instead.
		if (mAdapter != null) mPager.setCurrentItem(mAdapter.getPlacePosition(mSelectedPlaceId), true);
		// The flag is deferred, not acted on here; onResume follows onNewIntent, so the alert
		// opens once this activity is in front.
		if (getIntent().getBooleanExtra("com.elrinor.ivn.intent.EXTRA_SHOW_ALERT", false)) {
			showAlertOnNextResume = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver only listens between onResume and onPause, so alert broadcasts are handled
		// only while this screen is in the foreground.
		registerReceiver(alertBroadcastReceiver, new IntentFilter("com.elrinor.ivn.intent.ACTION_SHOW_ALERT"));
		if (showAlertOnNextResume) {
			showAlert(mSelectedPlaceId);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(alertBroadcastReceiver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final String[] projection = {
			"place_id",
			"name"
		};
		// Loads only the launching route's places; the projection keeps just the id used for
		// paging and the name used for the subtitle.
		final String selection = "route_id = '" + mRouteId + "'";
		return new CursorLoader(this, PlacesContentProvider.CONTENT_URI, projection, selection, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Returns early when the route has no places, and also once the pager has an adapter, so a
		// later cursor change never rebuilds the pages or moves the user off the current one.
		if (data.getCount() == 0 || mPager.getAdapter() != null) return;

		final ArrayList<Place> places = new ArrayList<Place>();
		while (data.moveToNext()) {
			final Place place = new Place();
			place.placeId = data.getString(data.getColumnIndex("place_id"));
			place.name = data.getString(data.getColumnIndex("name"));
			places.add(place);
		}
		mAdapter = new DetailsFragmentPagerAdapter(getSupportFragmentManager(), places);
		mPager.setAdapter(mAdapter);
		// The indicator starts on the requested place; getPlacePosition maps the id from the
		// launching or latest intent to a page index.
		mIndicator.setViewPager(mPager, mAdapter.getPlacePosition(mSelectedPlaceId));

		// The page listener is attached only after the start page is set, so the first subtitle
		// has to be set by hand here.
		final Place selectedPlace = mAdapter.getPlace(mPager.getCurrentItem());
		if (selectedPlace != null) getSupportActionBar().setSubtitle(selectedPlace.name);
		mIndicator.setOnPageChangeListener(this);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@Override
	public void onBackPressed() {
		// While the media fragment is showing, back only dismisses it and does not arm the exit
		// confirmation.
		if (getSupportFragmentManager().findFragmentByTag("fragment_media") != null) {
			super.onBackPressed();
			return;
		}
		if (readyToExit) {
			super.onBackPressed();
		} else {
			Toast.makeText(this, R.string.toast_exit_confirm, Toast.LENGTH_LONG).show();
			readyToExit = true;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (mAdapter == null) return;
		// Keeps the selection current, so the map action and a later alert use the page the user
		// swiped to.
		mSelectedPlaceId = mAdapter.getPlace(position).placeId;
		getSupportActionBar().setSubtitle(mAdapter.getPlace(position).name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_route_details, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;
		switch (item.getItemId()) {
			case R.id.action_map:
				final Intent intent = new Intent(this, RouteMapActivityNew.class);
				// REORDER_TO_FRONT brings an existing map instance forward instead of stacking a
				// new one; the current place id goes with it.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				intent.putExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID", mRouteId);
				intent.putExtra("com.elrinor.ivn.intent.EXTRA_PLACE_ID", mSelectedPlaceId);
				startActivity(intent);
				if (Constants.SUPPORTS_ECLAIR) {
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
				result = true;
				break;
			case R.id.action_quiz:
				// Uses the visible page's place; before the places load there is no adapter, and
				// no quiz is shown.
				final Place place = (mAdapter != null) ? mAdapter.getPlace(mPager.getCurrentItem()) : null;
				if (place != null) {
					QuizDialogFragment.newInstance(place.placeId).show(getSupportFragmentManager(), "fragment_quiz");
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	private void showAlert(final String placeId) {
		// Cleared first, so a request is handled only once, even when no playable alert is found.
		showAlertOnNextResume = false;
		Media alert = null;
		String title = null;
		final String[] projection = { "name",
			"alert_type", "alert_source" };
		final String selection = "place_id = " + placeId;
		final Cursor c = getContentResolver().query(PlacesContentProvider.CONTENT_URI, projection, selection, null, null);
		if (c.moveToFirst()) {
			final String source = c.getString(c.getColumnIndex("alert_source"));
			final String type = c.getString(c.getColumnIndex("alert_type"));
			// Only non-photo alerts with both a type and a source are played; for any other row
			// the title stays null and nothing is started.
			if (type != null && source != null && !TextUtils.equals(type, "photo")) {
				alert = new Media();
				alert.type = type;
				alert.source = source;
				final String placeName = c.getString(c.getColumnIndex("name"));
				title = getString(R.string.alert_title, placeName);
			}
		}
		c.close();
		if (title != null && alert != null) {
			startActivity(new Intent(this, VideoActivity.class)
				.putExtra("com.elrinor.ivn.intent.EXTRA_TITLE", title)
				.putExtra("com.elrinor.ivn.intent.EXTRA_URL", alert.source));
		}
	}
	
	/**
	 * The receiver does not show the alert itself. It relaunches this activity with the
	 * broadcast's extras, and CLEAR_TOP with SINGLE_TOP hands them to the existing instance
	 * through onNewIntent, which reads the place id and show-alert flag.
	 */
	private BroadcastReceiver alertBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Intent alertIntent = new Intent(context, RouteDetailsActivity.class).putExtras(intent)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(alertIntent);
		}
	};

}
