/*
 * Feeds simulated GPS fixes to route details and checks location and alert behaviour. The location
 * request tightens once places load. Entering a place's fence unlocks it, saves the location,
 * posts a notification, vibrates and broadcasts ACTION_SHOW_ALERT once per entry. Other cases
 * cover GPS being switched off and on, fences of another route, the demo alert that picks a place
 * at random, and alert intents that move the details pager to a place and start its alert video.
 * Helpers open details, load places for routes, move the device, and read notifications,
 * broadcasts and lock state.
 */
package com.elrinor.services;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;

import com.elrinor.Host;
import com.elrinor.activities.RouteDetailsActivity;
import com.elrinor.activities.VideoActivity;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.utils.LastKnownLocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceAlertTest {
	private static final String X = "com.elrinor.ivn.intent.";
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final LocationManager mLm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
	private final ShadowNotificationManager mNm = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
	/**
	 * Elapsed-realtime clock for simulated fixes, advanced 20 s (20000000000 ns) per fix so that
	 * each fix is newer than the last.
	 */
	private long mTime;
	{
		// Runs for every test instance, so each test starts with the GPS provider enabled.
		shadowOf(mLm).setProviderEnabled(GPS_PROVIDER, true);
	}

	@Test
	public void locationInFenceUnlocksNotifiesVibratesAndBroadcasts() throws Exception {
		open("1");
		Host.runServices(FakeNotificationService.class);
		// Before places load the request is every 120000 ms or 50 m; afterwards it tightens to
		// 10000 ms and 5 m.
		assertRequest(120000, 50);
		load("1", "2");
		assertRequest(10000, 5);
		at(55.7521, 37.6205);
		assertFalse(locked("102"));
		assertEquals(55.7521, LastKnownLocationHelper.getLastKnownLocation(mApp).getLatitude(), 1e-6);
		Notification n = mNm.getAllNotifications().get(0);
		assertEquals("You reached Merchant Yard", n.tickerText);
		// Place 102 has an alert, so its notification plays no sound and its tap intent carries
		// EXTRA_SHOW_ALERT; the Bell Tower case without an alert beeps instead.
		assertNull(n.sound);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("102", tap.getStringExtra(X + "EXTRA_PLACE_ID"));
		assertTrue(tap.getBooleanExtra(X + "EXTRA_SHOW_ALERT", false));
		ShadowVibrator v = shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE));
		// The vibration starts at once, runs 500 ms on, 300 ms off and 500 ms on, and a repeat of
		// -1 plays it once.
		assertArrayEquals(new long[] {0, 500, 300, 500}, v.getPattern());
		assertEquals(-1, v.getRepeat());
		assertEquals("102", lastAlert().getStringExtra(X + "EXTRA_PLACE_ID"));
		// Further updates inside the fence announce nothing; leaving and coming back announces again.
		at(55.7521, 37.6206);
		assertEquals(1, alerts());
		// A fix outside the fence ends the visit, so returning to the first point broadcasts a
		// second alert.
		at(55.76, 37.63);
		at(55.7521, 37.6205);
		assertEquals(2, alerts());
	}

	@Test
	public void gpsSwitchOtherRoutesFencesAndBeepWithoutAlert() throws Exception {
		open("1");
		Host.runServices(FakeNotificationService.class);
		shadowOf(mLm).setProviderEnabled(GPS_PROVIDER, false);
		Host.idle();
		// Turning GPS off must show this toast; turning it back on must register the tight 10000
		// ms / 5 m request again even before places load.
		assertEquals("Location is not available", ShadowToast.getTextOfLatestToast());
		shadowOf(mLm).setProviderEnabled(GPS_PROVIDER, true);
		Host.idle();
		assertRequest(10000, 5);
		load("1", "2");
		at(55.7415, 37.6198);
		// Place 202 belongs to route 2, not the open route 1, so entering its fence leaves it
		// locked and posts nothing.
		assertTrue(locked("202"));
		assertEquals(0, mNm.size());
		at(55.7503, 37.6222);
		Notification n = mNm.getAllNotifications().get(0);
		assertEquals("You reached Bell Tower", n.tickerText);
		// Without an alert the notification sound is the app's nf_beep raw resource, and the tap
		// intent has no EXTRA_SHOW_ALERT.
		assertEquals(Uri.parse("android.resource://com.elrinor.ivn/" + R.raw.nf_beep), n.sound);
		assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra(X + "EXTRA_SHOW_ALERT"));
	}

	@Test
	public void demoAlertUnlocksRandomAlertPlace() throws Exception {
		load("1");
		open(null);
		Host.runServices();
		// With no route id, the most recently started service stops itself, and no notification or
		// alert follows.
		assertTrue(shadowOf(Host.running.get(Host.running.size() - 1).get()).isStoppedBySelf());
		assertEquals(0, mNm.size());
		assertNull(lastAlert());
		open("1");
		Host.runServices();
		String place = lastAlert().getStringExtra(X + "EXTRA_PLACE_ID");
		// The demo picks either alert place of route 1 at random, so both outcomes pass, and the
		// ticker is checked against whichever was picked.
		assertTrue(place.equals("101") || place.equals("102"));
		assertFalse(locked(place));
		Notification n = mNm.getAllNotifications().get(0);
		assertEquals(place.equals("101") ? "You reached Market Square" : "You reached Merchant Yard", n.tickerText);
		assertEquals(Uri.parse("android.resource://com.elrinor.ivn/" + R.raw.sound_pop), n.sound);
		assertArrayEquals(new long[] {0, 500, 300, 500}, shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		// An alert that reaches a route's details before its places have loaded shows once they load.
		final ActivityController<RouteDetailsActivity> early = open("2");
		early.newIntent(new Intent().putExtra(X + "EXTRA_PLACE_ID", "202"));
		load("2");
		Host.waitFor(() -> pager(early.get()).getAdapter() != null);
		assertEquals(1, pager(early.get()).getCurrentItem());
	}

	@Test
	public void alertBroadcastShowsPlaceAndPlaysItsAlertButNotPhoto() throws Exception {
		load("1", "2");
		ActivityController<RouteDetailsActivity> c = open("2");
		Host.runServices(FakeNotificationService.class);
		// The test expects no activity to start for the place at this first fix, even after the
		// alert intent is delivered.
		at(55.7428, 37.6135);
		deliver(c);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		at(55.7415, 37.6198);
		deliver(c);
		// The alert for place 202 moves the pager to page 1 and starts VideoActivity with the
		// alert's title and media URL.
		assertEquals(1, pager(c.get()).getCurrentItem());
		Intent video = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("Alert: Old Lighthouse", video.getStringExtra(X + "EXTRA_TITLE"));
		assertEquals("http://localhost:8080/media/alert.mp4", video.getStringExtra(X + "EXTRA_URL"));
		// Tapping the notification opens details from its saved intent, and the pager lands on
		// page 1 as well.
		RouteDetailsActivity tapped = Robolectric.buildActivity(RouteDetailsActivity.class,
				shadowOf(mNm.getAllNotifications().get(0).contentIntent).getSavedIntent()).setup().get();
		Host.waitFor(() -> pager(tapped).getAdapter() != null);
		assertEquals(1, pager(tapped).getCurrentItem());
	}

	private ActivityController<RouteDetailsActivity> open(String route) {
		return Robolectric.buildActivity(RouteDetailsActivity.class, new Intent(mApp, RouteDetailsActivity.class)
				.putExtra(X + "EXTRA_ROUTE_ID", route).putExtra(X + "EXTRA_TIME", 1)).setup();
	}

	private void load(String... routes) throws Exception {
		Host.startServer();
		// Each route's places are fetched by a separate start of PlacesUpdateService.
		for (String r : routes) mApp.startService(new Intent(mApp, PlacesUpdateService.class).putExtra(X + "EXTRA_ROUTE_ID", r));
		Host.runServices(FakeNotificationService.class);
	}

	private void at(double lat, double lon) {
		Location l = new Location(GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setElapsedRealtimeNanos(mTime += 20000000000L);
		shadowOf(mLm).simulateLocation(l);
		Host.idle();
	}

	/** Starts the activity the alert receiver asked for, as Android does for a SINGLE_TOP top activity. */
	private void deliver(ActivityController<RouteDetailsActivity> c) {
		c.pause().newIntent(shadowOf(c.get()).getNextStartedActivity()).resume();
	}

	private void assertRequest(long interval, float distance) {
		List<LocationRequest> r = shadowOf(mLm).getLocationRequests(GPS_PROVIDER);
		assertEquals(interval, r.get(0).getIntervalMillis());
		assertEquals(distance, r.get(0).getMinUpdateDistanceMeters(), 0);
	}

	private long alerts() {
		// Counts every ACTION_SHOW_ALERT broadcast since the test began; lastAlert returns the
		// most recent one, or null if none was sent.
		return shadowOf(mApp).getBroadcastIntents().stream().filter(i -> i.getAction().equals(X + "ACTION_SHOW_ALERT")).count();
	}

	private Intent lastAlert() {
		Intent a = null;
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) if (i.getAction().equals(X + "ACTION_SHOW_ALERT")) a = i;
		return a;
	}

	private static ViewPager pager(RouteDetailsActivity a) {
		return (ViewPager) a.findViewById(R.id.pager);
	}

	private boolean locked(String placeId) {
		Cursor c = mApp.getContentResolver().query(PlacesContentProvider.CONTENT_URI, new String[] {"is_locked"}, "place_id = ?", new String[] {placeId}, null);
		c.moveToFirst();
		// is_locked is stored as an integer, and any nonzero value counts as locked.
		boolean r = c.getInt(0) != 0;
		c.close();
		return r;
	}
}
