/*
 * Tests RouteMapActivityNew, the map of a route's places, using the places that
 * PlacesUpdateService loads from the content server. It checks the pins, their labels and locked
 * markers, and the balloon that opens a place. It also covers the menu that switches map mode and
 * GPS, and which map state survives in default preferences. The static helpers find a place's pin
 * by its snippet and read pin fields by reflection; RouteMapActivityTest uses them too.
 */
package com.elrinor.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.location.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.android.internal.view.menu.MenuBuilder;
import com.elrinor.Host;
import com.elrinor.ivn.R;
import com.elrinor.map.*;
import com.elrinor.services.PlacesUpdateService;
import com.elrinor.ui.PinDrawable;
import com.google.android.maps.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RouteMapActivityNewTest {
	/**
	 * Extra names are this prefix plus ROUTE_ID or PLACE_ID.
	 */
	static final String X = "com.elrinor.ivn.intent.EXTRA_";

	@Test
	public void detailsMapItemShowsPinsAndBalloonOpensPlace() throws Exception {
		// The details come from the real launcher path, so the places of route 0 are already
		// synced.
		final RouteDetailsActivity details = Robolectric.buildActivity(RouteDetailsActivity.class,
				Host.openRoute(0)).setup().get();
		shadowOf(details).clickMenuItem(R.id.action_map);
		final RouteMapActivityNew map = Robolectric.buildActivity(RouteMapActivityNew.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		assertEquals("Old Town Walk", map.getSupportActionBar().getTitle());
		final MapView mv = mapView(map);
		// Three place pins plus a location overlay for this route.
		assertEquals(4, mv.getOverlays().size());
		// Tapping a pin shows its balloon as the MapView's first child; clicking it opens that
		// place's details and finishes the map.
		tap(mv, "103");
		final TextView balloon = (TextView) mv.getChildAt(0);
		assertEquals("Bell Tower", balloon.getText().toString());
		balloon.performClick();
		final Intent opened = shadowOf(map).getNextStartedActivity();
		assertEquals(RouteDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("103", opened.getStringExtra(X + "PLACE_ID"));
		assertTrue(map.isFinishing());
	}

	@Test
	public void pinsAreMapPointsNumberedOrLockedAndFramed() throws Exception {
		loadPlaces("2");
		MapView mv = mapView(open("2").get());
		// Route 2 has two pins, and the third overlay is the location overlay.
		assertEquals(3, mv.getOverlays().size());
		assertTrue(mv.getOverlays().get(2) instanceof SmartLocationOverlay);
		assertEquals("1", label(mv, "201"));
		// The open place gets its number as a label; the locked place has no label and the locked
		// pin icon.
		assertNull(label(mv, "202"));
		assertEquals(R.drawable.ic_pin_locked, field(marker(mv, "202"), "mIconResId"));
		assertEquals(15, mv.getZoomLevel());
		assertEquals(new GeoPoint(55742150, 37616650), mv.getMapCenter());
		// A route with no stored places has no overlays and falls back to the fixed default
		// centre.
		mv = mapView(open("9").get());
		assertTrue(mv.getOverlays().isEmpty());
		assertEquals(new GeoPoint(55751244, 37618423), mv.getMapCenter());
	}

	@Test
	public void menuSwitchesMapAndGpsAndStateIsKeptAcrossPauses() throws Exception {
		loadPlaces("1", "2");
		final ActivityController<RouteMapActivityNew> c = open("1");
		final RouteMapActivityNew map = c.get();
		final MapView mv = mapView(map);
		final MyLocationOverlay me = (MyLocationOverlay) mv.getOverlays().get(3);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
		// Flags read in order map, satellite, GPS on, GPS off; the default is map mode with GPS
		// on.
		assertEquals("1010", checks(map));
		shadowOf(map).clickMenuItem(R.id.menu_map_mode_satellite);
		shadowOf(map).clickMenuItem(R.id.menu_map_gps_off);
		assertTrue(mv.isSatellite());
		assertFalse(me.isMyLocationEnabled());
		assertEquals("0101", checks(map));
		// Both menu choices are written to the default shared preferences at once.
		assertTrue(prefs.getBoolean("map_satellite", false));
		assertFalse(prefs.getBoolean("map_gps", true));
		shadowOf(map).clickMenuItem(R.id.menu_map_gps_on);
		assertTrue(me.isMyLocationEnabled());
		final Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.7);
		l.setLongitude(37.5);
		// Feeding a GPS fix to the location manager lets "locate me" centre the map on it.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(map).clickMenuItem(R.id.menu_map_locate_me);
		// GeoPoint holds microdegrees, so 55.7 becomes 55700000.
		final GeoPoint here = new GeoPoint(55700000, 37500000);
		assertEquals(here, mv.getMapCenter());
		c.pause().stop();

		final RouteMapActivityNew again = open("2").get();
		// A new map for another route opens at the centre, zoom and mode the paused one left
		// behind.
		assertEquals(here, mapView(again).getMapCenter());
		assertEquals(16, mapView(again).getZoomLevel());
		assertTrue(mapView(again).isSatellite());
		shadowOf(again).clickMenuItem(android.R.id.home);
		assertEquals(RoutesActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		shadowOf(again).clickMenuItem(R.id.action_details);
		assertTrue(again.isFinishing());
		// Destroying the details screen drops the saved centre and zoom but keeps the map mode.
		Robolectric.buildActivity(RouteDetailsActivity.class, new Intent().putExtra(X + "ROUTE_ID", "1")).setup().destroy();
		assertFalse(prefs.contains("map_center_lat") || prefs.contains("map_center_lon") || prefs.contains("map_zoom"));
		assertTrue(prefs.contains("map_satellite"));
	}

	/**
	 * The menu is built and prepared through the panel callbacks, as the window would do, so the
	 * activity can set the check states before they are read.
	 */
	static String checks(Activity a) {
		final Menu m = new MenuBuilder(a);
		a.onCreatePanelMenu(0, m);
		a.onPreparePanel(0, null, m);
		String s = "";
		for (int id : new int[] { R.id.menu_map_mode_map, R.id.menu_map_mode_satellite, R.id.menu_map_gps_on, R.id.menu_map_gps_off })
			s += m.findItem(id).isChecked() ? 1 : 0;
		return s;
	}

	static void loadPlaces(String... ids) throws Exception {
		Host.startServer();
		final Context app = RuntimeEnvironment.getApplication();
		// One update service per route id, all run together by Host.runServices.
		for (String id : ids) app.startService(new Intent(app, PlacesUpdateService.class).putExtra(X + "ROUTE_ID", id));
		Host.runServices();
	}

	private static ActivityController<RouteMapActivityNew> open(String routeId) {
		return Robolectric.buildActivity(RouteMapActivityNew.class, new Intent().putExtra(X + "ROUTE_ID", routeId)).setup();
	}

	private static MapView mapView(Activity a) {
		return (MapView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Each place pin is a MapOverlay with a single item whose snippet holds the place id; null if
	 * no such pin exists.
	 */
	static MapOverlay pin(MapView mv, String placeId) {
		for (Overlay o : mv.getOverlays())
			if (o instanceof MapOverlay && ((MapOverlay) o).getItem(0).getSnippet().equals(placeId)) return (MapOverlay) o;
		return null;
	}

	static MapOverlay tap(MapView mv, String placeId) {
		final MapOverlay pin = pin(mv, placeId);
		// Taps the item at its own point, as a touch on the pin would.
		pin.onTap(pin.getItem(0).getPoint(), mv);
		return pin;
	}

	static Object label(MapView mv, String placeId) throws Exception {
		return field(marker(mv, placeId), "mLabel");
	}

	private static Object marker(MapView mv, String placeId) throws Exception {
		// The pin's marker drawable is stored in ItemizedOverlay's private field.
		final Field f = ItemizedOverlay.class.getDeclaredField("mDefaultMarker");
		f.setAccessible(true);
		return f.get(pin(mv, placeId));
	}

	private static Object field(Object pin, String name) throws Exception {
		// Reads a private field of PinDrawable, such as its label or icon resource.
		final Field f = PinDrawable.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(pin);
	}
}
