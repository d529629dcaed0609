/*
 * Tests the fragment-based RouteMapActivity. It covers a place chosen by extras whose balloon
 * outlives a rotation and a data reload, and menu choices kept in the fragment's own preferences
 * and cleared on leaving. It also checks that the navigation strip selects only this route's
 * places and that alert broadcasts show a video dialog only while resumed. The pin helpers come
 * from RouteMapActivityNewTest.
 */
package com.elrinor.activities;

import static com.elrinor.activities.RouteMapActivityNewTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Bundle;
import android.widget.*;

import com.elrinor.Host;
import com.elrinor.ivn.R;
import com.elrinor.fragments.AlertFragmentDialog;
import com.elrinor.fragments.NavigationFragment;
import com.elrinor.map.MapOverlay;
import com.google.android.maps.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RouteMapActivityTest {

	@Test
	public void extrasPlaceBalloonSurvivesReloadAndOpensPlace() throws Exception {
		loadPlaces("1");
		final ActivityController<RouteMapActivity> c = open("1", "102");
		// Three pins and the location overlay mean the places have loaded.
		Host.waitFor(() -> ((MapView) c.get().findViewById(R.id.mapview)).getOverlays().size() == 4);
		// After a rotation the loader hands the same, already read cursor to the new fragment.
		final RouteMapActivity map = c.recreate().get();
		final MapView mv = (MapView) map.findViewById(R.id.mapview);
		Host.waitFor(() -> mv.getOverlays().size() == 4);
		// The place given in the extras, 102, shows its balloon after the rotation.
		assertEquals("Merchant Yard", balloons(mv));
		assertEquals("1", label(mv, "101"));
		assertNull(label(mv, "102"));
		// The map centres on the place from the extras.
		assertEquals(new GeoPoint(55751200, 37620300), mv.getMapCenter());
		final MapOverlay pin = tap(mv, "103");
		assertEquals("Bell Tower", balloons(mv));
		// A second sync replaces the pins with new overlay objects; the balloon must still follow
		// the tapped place 103.
		loadPlaces("1");
		Host.waitFor(() -> pin(mv, "103") != pin);
		assertEquals("Bell Tower", balloons(mv));
		mv.getChildAt(0).performClick();
		final Intent opened = shadowOf(map).getNextStartedActivity();
		assertEquals(RouteDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("103", opened.getStringExtra(X + "PLACE_ID"));
		assertTrue(map.isFinishing());
	}

	@Test
	public void menuWorksThroughFragmentAndChoicesLiveWithIt() throws Exception {
		final ActivityController<RouteMapActivity> c = open("1", null);
		final RouteMapActivity map = c.get();
		final MapView mv = (MapView) map.findViewById(R.id.mapview);
		// This screen keeps its choices in a private preferences file named after the fragment,
		// not in the default ones.
		final SharedPreferences prefs = map.getSharedPreferences("RouteMapFragment", Context.MODE_PRIVATE);
		// This screen starts in satellite mode with GPS on, unlike the other map.
		assertEquals("0110", checks(map));
		shadowOf(map).clickMenuItem(R.id.menu_map_mode_map);
		shadowOf(map).clickMenuItem(R.id.menu_map_gps_off);
		assertFalse(mv.isSatellite());
		assertEquals("1001", checks(map));
		assertFalse(prefs.getBoolean("map_satellite", true));
		assertFalse(prefs.getBoolean("map_gps", true));
		shadowOf(map).clickMenuItem(R.id.action_details);
		assertTrue(map.isFinishing());
		c.pause().stop().destroy();
		// Leaving to the details and destroying the activity empties the fragment's preferences.
		assertTrue(prefs.getAll().isEmpty());
	}

	@Test
	public void navigationSelectsOnlyPlacesOfTheRoute() throws Exception {
		loadPlaces("1");
		final RouteMapActivity map = open("1", null).get();
		final Bundle args = new Bundle();
		args.putString(X + "ROUTE_ID", "1");
		final NavigationFragment nav = NavigationFragment.newInstance(args);
		map.getSupportFragmentManager().beginTransaction().add(android.R.id.content, nav).commit();
		// Route 1 has three places, so the strip is ready when it holds three items.
		Host.waitFor(() -> nav.getView() != null && ((Gallery) nav.getView().findViewById(R.id.navigator)).getCount() == 3);
		final Gallery g = (Gallery) nav.getView().findViewById(R.id.navigator);
		nav.setSelection("103");
		Host.idle();
		assertEquals(2, g.getSelectedItemPosition());
		// An unknown place id leaves the current selection unchanged.
		nav.setSelection("999");
		Host.idle();
		assertEquals(2, g.getSelectedItemPosition());
	}

	@Test
	public void alertShowsVideoDialogWhileResumedExceptForPhotos() throws Exception {
		loadPlaces("1", "2");
		final ActivityController<RouteMapActivity> c = open("2", null);
		// The alert broadcast sent while paused shows no dialog.
		final RouteMapActivity map = c.pause().get();
		alert(map, "101");
		c.resume();
		alert(map, "201");
		// For place 201 no alert fragment is added even while resumed.
		assertNull(map.getSupportFragmentManager().findFragmentByTag("fragment_alert"));
		alert(map, "101");
		final AlertDialog d = (AlertDialog) ((AlertFragmentDialog) map.getSupportFragmentManager()
				.findFragmentByTag("fragment_alert")).getDialog();
		assertEquals("Alert: Market Square", shadowOf(d).getTitle());
		assertEquals("http://localhost:8080/media/alert.mp4", shadowOf((VideoView) shadowOf(d).getView()).getVideoPath());
	}

	private static void alert(Activity a, String placeId) {
		// Sent as a broadcast the activity receives, then idle runs the receiver.
		a.sendBroadcast(new Intent("com.elrinor.ivn.intent.ACTION_SHOW_ALERT").putExtra(X + "PLACE_ID", placeId));
		Host.idle();
	}

	private static String balloons(MapView mv) {
		String s = "";
		// Joins the text of every balloon shown on the map; empty when none is open.
		for (int i = 0; i < mv.getChildCount(); i++) s += ((TextView) mv.getChildAt(i)).getText();
		return s;
	}

	private static ActivityController<RouteMapActivity> open(String routeId, String placeId) {
		return Robolectric.buildActivity(RouteMapActivity.class, new Intent().putExtra(X + "ROUTE_ID", routeId)
				.putExtra(X + "PLACE_ID", placeId)).setup();
	}
}
