/*
 * Shows the places of one route as pins on a map and passes a tap on a pin's balloon to the
 * hosting activity. The arguments carry a route id, which onActivityCreated hands to a loader.
 * onCreateLoader queries the places provider, and onLoadFinished rebuilds every overlay from the
 * cursor. It keeps an open balloon open, fits the view to the pins and opens the balloon of the
 * place id given in the arguments. The location overlay is switched on and off by the pause/resume
 * cycle and by the options menu, whose choices go to a preferences file that onDestroy empties.
 */
package com.elrinor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.elrinor.interfaces.OnPlaceSelectedListener;
import com.elrinor.ivn.R;
import com.elrinor.map.MapOverlay;
import com.elrinor.map.MapViewPlus;
import com.elrinor.map.SmartLocationOverlay;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.ui.PinDrawable;

public class MapFragment extends SherlockFragment 
		implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Also names the preferences file opened in onCreate, which keeps its entries apart from the
	 * default preferences read in onLoadFinished.
	 */
	private static final String TAG = "RouteMapFragment";
	
	private MapViewPlus mapView;
	private OnPlaceSelectedListener mOnPlaceSelectedListener;
	private SharedPreferences prefs;
	/**
	 * One editor serves every write. Each write commits at once, and onDestroy uses it to clear
	 * all stored values, so menu choices last only for this fragment's lifetime.
	 */
	private SharedPreferences.Editor prefsEditor;
	private SmartLocationOverlay myLocationOverlay;
	/**
	 * Place id from the arguments whose balloon opens after a load. It is compared ignoring case,
	 * and it stays null when absent, which never matches.
	 */
	private String selectedPlaceId;

	public static MapFragment newInstance(Bundle args) {
		MapFragment f = new MapFragment();
		f.setArguments(args);
		return f;
	}

	public MapFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Must be set before onResume, which reads the GPS choice from this file.
		this.prefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		this.prefsEditor = this.prefs.edit();
		if (getArguments() != null)
			this.selectedPlaceId = getArguments().getString("com.elrinor.ivn.intent.EXTRA_PLACE_ID");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View mapLayout = inflater.inflate(R.layout.fragment_map, null);
		mapView = (MapViewPlus) mapLayout.findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(true);
		// Built here rather than in onCreate because it needs the map view, so onPause and
		// onResume rely on onCreateView having run.
		myLocationOverlay = new SmartLocationOverlay(this.getActivity(), mapView);
		return mapLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments no loader starts, and the map keeps its initial position with no pins.
		if (getArguments() != null)
			getLoaderManager().initLoader(0, getArguments(), this);	
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	// Casting here makes a host without the listener fail at attach time with a readable
	    	// message, instead of failing later on a tap.
	    	mOnPlaceSelectedListener = (OnPlaceSelectedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnPlaceSelectedListener");
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates while the fragment is not in the foreground; onResume turns them
		// back on.
		myLocationOverlay.disableMyLocation();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Empties the fragment's own preference file, so the GPS choice falls back to on when a
		// fragment is next created.
		this.prefsEditor.clear().commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Defaults to true, so location is shown until the user turns it off from the menu.
		if (prefs.getBoolean(getString(R.string.pref_map_gps), true))
			myLocationOverlay.enableMyLocation();
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// String.valueOf turns a missing id into the text null, so the query then looks for a
		// route_id of 'null'.
		String routeId = args.getString("com.elrinor.ivn.intent.EXTRA_ROUTE_ID");
		// quotes in the id are doubled so it stays a single SQL literal
		String selection = "route_id = '" + String.valueOf(routeId).replace("'", "''")
				+ "' AND is_map_point = 1";
		// Newest rows first, by highest _id. All columns are requested, since place id, name, pin,
		// coordinates and lock flag are all read later.
		String sortOrder = "_id DESC";
		return new CursorLoader(this.getActivity(),
				PlacesContentProvider.CONTENT_URI, null, selection, null, sortOrder);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor.getCount() != 0) {
			// The start values are inverted, so the first point inside ±80° latitude and ±180°
			// longitude replaces each bound. Units are microdegrees, as GeoPoint takes.
			int minLat = (int) (80 * 1E6);
			int maxLat = (int) (-80 * 1E6);
			int minLon = (int) (180 * 1E6);
			int maxLon = (int) (-180 * 1E6);

			// save currently showing balloon
			String balloonPlaceId = null;
			// The snippet of each pin's single item holds its place id. Saving it here lets the
			// balloon that was open before the rebuild be reopened on the matching new pin.
			for (Object o : mapView.getOverlays())
				if (o instanceof MapOverlay && ((MapOverlay) o).isBalloonShowing()) {
					balloonPlaceId = ((MapOverlay) o).getItem(0).getSnippet();
					((MapOverlay) o).hideBalloonOverlay();
				}

			// Removes every overlay, the location overlay included; it is added back after the
			// loop.
			mapView.getOverlays().clear();
			// A redelivered cursor is already past its last row.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				final String placeId = cursor.getString(cursor.getColumnIndex("place_id"));
				final String placeName = cursor.getString(cursor.getColumnIndex("name"));
				String pinValue = cursor.getString(cursor.getColumnIndex("pin"));
				// Degrees are scaled to microdegrees and truncated, e.g. 48.8566 becomes 48856600.
				final int placeLocLat = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
				final int placeLocLon = (int) (cursor.getDouble(cursor.getColumnIndex("lon")) * 1E6);
				final boolean locked = cursor.getInt(cursor.getColumnIndex("is_locked")) == 1;
				
				// Normalises the pin label: "07" becomes "7", while null, blank or non-numeric
				// text such as "A" becomes an empty label.
				try {
					pinValue = String.valueOf(Integer.parseInt(pinValue));
				} catch (NumberFormatException e) {
					pinValue = "";
				}
				
				PinDrawable marker;
				// Locked places show an icon instead of the number.
				if (locked)
					marker = new PinDrawable(getResources(), 
							R.color.map_pin_color, R.drawable.ic_pin_locked);
				else 
					marker = new PinDrawable(getResources(), 
							R.color.map_pin_color, pinValue);
				
				// One overlay per place, each holding one item at index 0. The listener captures
				// this row's placeId, so a balloon tap reports its own place.
				MapOverlay mapOverlay = new MapOverlay(marker, mapView,
						new MapOverlay.OnBalloonTapListener() {
					@Override
					public void onBalloonTap(int index) {
						if (mOnPlaceSelectedListener != null)
							mOnPlaceSelectedListener.onPlaceSelected(placeId);
					}
				});

				GeoPoint point = new GeoPoint(placeLocLat, placeLocLon);
				OverlayItem overlayItem = new OverlayItem(point, placeName, placeId);
				mapOverlay.addOverlay(overlayItem);

				// Reopens, by item index, the balloon that was showing before the reload.
				if (placeId.equals(balloonPlaceId))
					mapOverlay.onTap(0, false);

				mapView.getOverlays().add(mapOverlay);

				// The bounds grow with each point. For example, latitudes 10000000 and 20000000
				// give a span of 10000000 and a centre of 15000000 below.
				minLat = Math.min(minLat, placeLocLat);
				maxLat = Math.max(maxLat, placeLocLat);
				minLon = Math.min(minLon, placeLocLon);
				maxLon = Math.max(maxLon, placeLocLon);
				
				// The place passed in arguments is tapped, so its balloon opens once it is on the
				// map, unless another balloon was open before this reload.
				if (balloonPlaceId == null && placeId.equalsIgnoreCase(selectedPlaceId))
					mapOverlay.onTap(point, mapView);
			}

			// Added after the pins, so it sits last in the overlay list and is drawn over them.
			mapView.getOverlays().add(myLocationOverlay);
			mapView.postInvalidate();
			// Zooms to fit all pins, then pans to the midpoint of the box; a single pin gives
			// spans of zero.
			mapView.getController().zoomToSpan(maxLat - minLat, maxLon - minLon);
			mapView.getController().animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
		} else {
			// With no places, the map only centres on a stored or default point. The stored values
			// come from the default preferences, and the resource defaults must parse as integers
			// or Integer.valueOf throws.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
			int lat = prefs.getInt(this.getString(R.string.pref_map_center_lat), 
					Integer.valueOf(this.getString(R.string.default_map_center_lat)));
			int lon = prefs.getInt(this.getString(R.string.pref_map_center_lon), 
					Integer.valueOf(this.getString(R.string.default_map_center_lon)));
			GeoPoint mapCenter = new GeoPoint(lat, lon);
			mapView.getController().setCenter(mapCenter);
		}
	}

	/**
	 * Removes every pin but puts the location overlay back, so location display goes on after a
	 * reset.
	 */
	public void onLoaderReset(Loader<Cursor> cursor) {
		mapView.getOverlays().clear();
		mapView.getOverlays().add(myLocationOverlay);
		mapView.invalidate();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu can be prepared before onCreateView, when neither the map nor the location
		// overlay exists yet. Each item lookup is also checked for null before use.
		if (mapView != null) {
			// Checks the item that matches the live map and overlay state, not the stored
			// preferences.
			if (mapView.isSatellite()) {
				if (menu.findItem(R.id.menu_map_mode_satellite) != null)
					menu.findItem(R.id.menu_map_mode_satellite).setChecked(true);
			} else {
				if (menu.findItem(R.id.menu_map_mode_map) != null)
					menu.findItem(R.id.menu_map_mode_map).setChecked(true);
			}
			
			if (myLocationOverlay.isMyLocationEnabled()) {
				if (menu.findItem(R.id.menu_map_gps_on) != null)
					menu.findItem(R.id.menu_map_gps_on).setChecked(true);
			} else {
				if (menu.findItem(R.id.menu_map_gps_off) != null)
					menu.findItem(R.id.menu_map_gps_off).setChecked(true);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Each mode or GPS item applies the change and records it in the fragment's preference
		// file, where commit writes synchronously.
		switch (item.getItemId()) {
		case R.id.menu_map_mode_map:
			mapView.setSatellite(false);
			prefsEditor.putBoolean(getString(R.string.pref_map_satellite), false).commit();
			result = true;
			break;

		case R.id.menu_map_mode_satellite:
			mapView.setSatellite(true);
			prefsEditor.putBoolean(getString(R.string.pref_map_satellite), true).commit();
			result = true;
			break;

		case R.id.menu_map_gps_on:
			myLocationOverlay.enableMyLocation();
			prefsEditor.putBoolean(getString(R.string.pref_map_gps), true).commit();
			result = true;
			break;

		case R.id.menu_map_gps_off:
			myLocationOverlay.disableMyLocation();
			prefsEditor.putBoolean(getString(R.string.pref_map_gps), false).commit();
			result = true;
			break;

		case R.id.menu_map_locate_me:
			// Null until the overlay has a fix; the item is still reported as handled.
			GeoPoint point = myLocationOverlay.getMyLocation();
			if (point != null)
				mapView.getController().animateTo(point);
			result = true;
			break;
			
		default:
			// Items not listed here go to the superclass.
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}	
}
