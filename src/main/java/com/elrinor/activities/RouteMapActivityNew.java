/*
 * Shows a route's map points as numbered or locked pins, plus a compass and location overlay.
 * onCreate builds the view and draws the pins once through initMap. onPause saves the center, zoom
 * and satellite mode to shared preferences and onResume restores them, so the map reopens where it
 * was left until RouteDetailsActivity clears those keys. Tapping a pin's balloon returns to the
 * details screen on that place, and menu items switch map mode and location tracking, saving each
 * choice.
 */
package com.elrinor.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.elrinor.Constants;
import com.elrinor.interfaces.OnPlaceSelectedListener;
import com.elrinor.ivn.R;
import com.elrinor.map.MapOverlay;
import com.elrinor.map.MapViewPlus;
import com.elrinor.map.SmartLocationOverlay;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.providers.RoutesContentProvider;
import com.elrinor.ui.PinDrawable;

public class RouteMapActivityNew extends SherlockMapActivity implements OnPlaceSelectedListener {

	private SmartLocationOverlay myLocationOverlay;
	private MapViewPlus mapView;

	private String routeId;
	
	/**
	 * Holds both user choices (satellite mode, GPS) and the saved view; whether the view keys
	 * exist decides whether initMap fits the map to the pins.
	 */
	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		routeId = getIntent().getStringExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID");
		// With no route id or no matching route, the action bar keeps its default title.
		final String title = getRouteTitle(routeId);
		if (title != null && getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mapView = new MapViewPlus(this, "YOUR_MAPS_API_KEY");
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		setContentView(mapView);
		
		myLocationOverlay = new SmartLocationOverlay(this, mapView);
		myLocationOverlay.enableCompass();
		
		initMap();
	}
	
	 private void initMap() {

			// Only rows flagged as map points are drawn, highest _id first, so places with lower
			// ids are added to the overlay list later.
			final String selection = "route_id = '" + routeId + "' AND is_map_point = 1";
			final String orderBy = "_id DESC";
			final Cursor data = getContentResolver().query(PlacesContentProvider.CONTENT_URI, null, selection, null, orderBy);

			// With no map points the map only centers on the saved center or the resource default,
			// and no overlays are added.
			if (data.getCount() == 0) {
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				final int centerLat = prefs.getInt(
						getString(R.string.pref_map_center_lat),
						Integer.valueOf(getString(R.string.default_map_center_lat)));
				
				final int centerLon = prefs.getInt(
						getString(R.string.pref_map_center_lon),
						Integer.valueOf(getString(R.string.default_map_center_lon)));
				
				GeoPoint mapCenter = new GeoPoint(centerLat, centerLon);
				mapView.getController().setCenter(mapCenter);
				
				data.close();
				return;
			}
		
			// Bounds start inverted so the first pin replaces both ends of each range; the values
			// are microdegrees, like lat and lon below.
			int lat, lon, minLat = 80000000, 
					maxLat = -80000000, 
							minLon = 180000000, 
									maxLon = -180000000;

			// Remembers whose balloon was open, by the place id stored as the item's snippet, so
			// it can be reopened after the overlays are rebuilt.
			String tapOverlayId = null;
			for (Object obj : mapView.getOverlays()) {
				if (obj instanceof MapOverlay && ((MapOverlay)obj).isBalloonShowing()) {
					tapOverlayId = ((MapOverlay) obj).getItem(0).getSnippet();
					((MapOverlay) obj).hideBalloonOverlay();
				}
			}

			mapView.getOverlays().clear();

			String placeName, placePin;
			boolean isLocked;
			PinDrawable drawable;
			MapOverlay placeMapOverlay;
			GeoPoint geoPoint;
			while (data.moveToNext()) {
				final String placeId = data.getString(data.getColumnIndex("place_id"));
				placeName = data.getString(data.getColumnIndex("name"));
				placePin = data.getString(data.getColumnIndex("pin"));
				// Degrees become the microdegrees GeoPoint expects, e.g. 55.75 gives 55750000.
				lat = (int)(data.getDouble(data.getColumnIndex("lat")) * 1E6);
				lon = (int)(data.getDouble(data.getColumnIndex("lon")) * 1E6);
				
				isLocked = data.getInt(data.getColumnIndex("is_locked")) == 1;
				
				// Normalises the pin label to a plain integer, e.g. "07" gives "7"; a missing or
				// non-numeric label becomes empty.
				try {
					placePin =  String.valueOf(Integer.parseInt(placePin));
				} catch(NumberFormatException nfe) {
					placePin = "";
				}
				
				// Locked places show a lock icon instead of their number.
				if (isLocked) {
					drawable = new PinDrawable(getResources(), R.color.map_pin_color, R.drawable.ic_pin_locked);
				} else {
					drawable = new PinDrawable(getResources(), R.color.map_pin_color, placePin);
				}

				// Each place gets its own overlay, and placeId is captured per iteration, so a
				// balloon tap reports the right place.
				placeMapOverlay = new MapOverlay(drawable, mapView, new MapOverlay.OnBalloonTapListener() {
					@Override
					public void onBalloonTap(int index) {
						onPlaceSelected(placeId);
					}
				});
				geoPoint = new GeoPoint(lat, lon);
				placeMapOverlay.addOverlay(new OverlayItem(geoPoint, placeName, placeId));
				// Reopens the balloon that was showing before the overlays were cleared.
				if (placeId.equals(tapOverlayId)) {
					placeMapOverlay.onTap(0, false);
				}
				
				mapView.getOverlays().add(placeMapOverlay);
				
				minLat = Math.min(minLat, lat);
				maxLat = Math.max(maxLat, lat);
				minLon = Math.min(minLon, lon);
				maxLon = Math.max(maxLon, lon);
			}

			// Added after the pins so the location marker is drawn above them.
			mapView.getOverlays().add(myLocationOverlay);
			
			mapView.postInvalidate();

			// Only set the zoom and center if we haven't set it yet!
			if (!mSharedPreferences.contains(getString(R.string.pref_map_zoom))
					|| !mSharedPreferences.contains(getString(R.string.pref_map_center_lat))
					|| !mSharedPreferences.contains(getString(R.string.pref_map_center_lon))) {
				// Adds 1000 microdegrees of margin: pins at latitudes 55750000 and 55760000 give a
				// span of 11000 and a center of 55755000.
				mapView.getController().zoomToSpan(maxLat - minLat + 1000,
						maxLon - minLon + 1000);
				mapView.getController().animateTo(
						new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
			}

			data.close();
		}
	 
	@Override
	protected void onResume() {
		super.onResume();
		// Location tracking defaults to on until the user turns it off from the menu.
		if (mSharedPreferences.getBoolean(getString(R.string.pref_map_gps), true)) {
			myLocationOverlay.enableMyLocation();
		}

		// Restore map center and zoom level.
		if (mSharedPreferences.contains(getString(R.string.pref_map_zoom))
				&& mSharedPreferences.contains(getString(R.string.pref_map_center_lat))
				&& mSharedPreferences.contains(getString(R.string.pref_map_center_lon))) {
		
			// Restored only when all three keys exist; if any is missing, the fit to the pins from
			// initMap stays.
			final int centerLat = mSharedPreferences.getInt(
					getString(R.string.pref_map_center_lat),
					Integer.valueOf(getString(R.string.default_map_center_lat)));
			
			final int centerLon = mSharedPreferences.getInt(
					getString(R.string.pref_map_center_lon),
					Integer.valueOf(getString(R.string.default_map_center_lon)));
			
			GeoPoint mapCenter = new GeoPoint(centerLat, centerLon);
			mapView.getController().setCenter(mapCenter);
			mapView.getController().setZoom(
					mSharedPreferences.getInt(getString(R.string.pref_map_zoom), 14));
		}

		// Set satellite view
		mapView.setSatellite(mSharedPreferences.getBoolean(getString(R.string.pref_map_satellite), 
				Boolean.valueOf(getString(R.string.default_map_satellite))));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates while hidden; onResume turns them back on if the preference
		// allows.
		myLocationOverlay.disableMyLocation();

		// These values let the next onResume, and later visits until RouteDetailsActivity is
		// destroyed, restore this exact view.
		mSharedPreferences.edit()
				// Persist map center on every pause
				.putInt(getString(R.string.pref_map_center_lat), mapView.getMapCenter().getLatitudeE6())
				.putInt(getString(R.string.pref_map_center_lon), mapView.getMapCenter().getLongitudeE6())
				// Persist map zoom on every pause
				.putInt(getString(R.string.pref_map_zoom), mapView.getZoomLevel())
				.putBoolean(getString(R.string.pref_map_satellite), mapView.isSatellite())
				.commit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPlaceSelected(String placeId) {
		final Intent intent = new Intent(this, RouteDetailsActivity.class);
		intent.putExtra("com.elrinor.ivn.intent.EXTRA_PLACE_ID", placeId);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Finishes the map first, then opens details with SINGLE_TOP and REORDER_TO_FRONT, so an
		// existing details instance gets the place through onNewIntent and scrolls to it.
		finish();
		startActivity(intent);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route information is displayed on this map.
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_map, menu);
		// Both menus are inflated into one, so this activity handles the map mode and GPS items as
		// well as the details action.
		getSupportMenuInflater().inflate(R.menu.menu_route_map, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is prepared, checks the radio item that matches the current map mode
		// and tracking state; items missing from the menu are skipped.
		if (mapView != null) {
			if (mapView.isSatellite()) {
				if (menu.findItem(R.id.menu_map_mode_satellite) != null) {
					menu.findItem(R.id.menu_map_mode_satellite).setChecked(true);
				}
			} else {
				if (menu.findItem(R.id.menu_map_mode_map) != null) {
					menu.findItem(R.id.menu_map_mode_map).setChecked(true);
				}
			}
			if (myLocationOverlay.isMyLocationEnabled()) {
				if (menu.findItem(R.id.menu_map_gps_on) != null) {
					menu.findItem(R.id.menu_map_gps_on).setChecked(true);
				}
			} else {
				if (menu.findItem(R.id.menu_map_gps_off) != null) {
					menu.findItem(R.id.menu_map_gps_off).setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// up to route list
				final Intent intent = new Intent(this, RoutesActivity.class);
				// CLEAR_TOP with SINGLE_TOP returns to an existing route list and closes the
				// screens above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				result = true;
				break;
			case R.id.menu_map_mode_map:
				// Each mode and GPS choice is applied at once and saved, so onResume and later
				// launches keep it.
				mapView.setSatellite(false);
				mSharedPreferences.edit().putBoolean(getString(R.string.pref_map_satellite), false).commit();
				result = true;
				break;
			case R.id.menu_map_mode_satellite:
				mapView.setSatellite(true);
				mSharedPreferences.edit().putBoolean(getString(R.string.pref_map_satellite), true).commit();
				result = true;
				break;
			case R.id.menu_map_gps_on:
				myLocationOverlay.enableMyLocation();
				mSharedPreferences.edit().putBoolean(getString(R.string.pref_map_gps), true).commit();
				result = true;
				break;
			case R.id.menu_map_gps_off:
				myLocationOverlay.disableMyLocation();
				mSharedPreferences.edit().putBoolean(getString(R.string.pref_map_gps), false).commit();
				result = true;
				break;
			case R.id.action_details:
				// Finishing returns to the details screen that opened the map.
				finish();
				if (Constants.SUPPORTS_ECLAIR) {
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
				result = true;
				break;
			case R.id.menu_map_locate_me:
				// With no location fix yet this is null, and the map stays where it is.
				final GeoPoint myLocation = myLocationOverlay.getMyLocation();
			if (myLocation != null) {
				mapView.getController().animateTo(myLocation);
			}
			result = true;
			break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	private String getRouteTitle(String routeId) {
		String title = null;
		if (routeId != null) {
			// Yields the route's name, or null when routeId is null or no route matches.
			final Cursor c = getContentResolver().query(RoutesContentProvider.CONTENT_URI,
					null, "route_id = '" + routeId + "'", null, null);
			if (c.moveToFirst()) {
				title = c.getString(c.getColumnIndex("name"));
			} c.close();
		} return title;
	}
	
}
