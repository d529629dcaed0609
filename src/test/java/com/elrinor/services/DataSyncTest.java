/*
 * Checks the sync services end to end. A launcher start of the routes list fetches routes and
 * their places into the providers, stamping each route with its distance from the saved location
 * and a fetch time. Opening a route's details fetches that place's details once. Routes and
 * details are refetched only when their stored timestamp is more than two hours old, which the
 * tests show by rewinding the timestamp column and counting the broadcasts each fetch sends.
 * Not-found responses store nothing, and malformed JSON leaves existing rows with their old
 * timestamps.
 */
package com.elrinor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.widget.ListView;

import com.elrinor.Constants;
import com.elrinor.Host;
import com.elrinor.activities.RouteDetailsActivity;
import com.elrinor.activities.RoutesActivity;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.providers.RoutesContentProvider;
import com.elrinor.utils.LastKnownLocationHelper;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
	/**
	 * Prefix shared by every intent action and extra name the services use.
	 */
	private static final String X = "com.elrinor.ivn.intent.";
	/**
	 * 2 × 60 × 60 × 1000 ms is the freshness limit, which the tests probe one minute (60000 ms)
	 * either side of.
	 */
	private static final long HOURS_2 = 7200000L;
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void launcherSyncsRoutesPlacesThenOpenedPlaceDetails() throws Exception {
		Host.startServer();
		final Location here = new Location("gps");
		here.setLatitude(55.7);
		here.setLongitude(37.5);
		// The distance column is measured from this saved location, so it must be saved before the
		// sync runs.
		LastKnownLocationHelper.saveLastKnownLocation(mApp, here);
		// Taken before launch, so any timestamp written by the sync is at least this value.
		final long start = System.currentTimeMillis();
		final RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Host.runServices();

		Cursor c = query(RoutesContentProvider.CONTENT_URI, "route_id = '2'");
		assertTrue(c.moveToFirst());
		assertEquals("3", str(c, "user_id"));
		final float[] d = new float[1];
		// The expected distance is worked out with the same Android call, from the point the test
		// expects route 2 at to the saved location, within 1 metre.
		Location.distanceBetween(55.742, 37.62, 55.7, 37.5, d);
		assertEquals(d[0], c.getDouble(c.getColumnIndex("distance")), 1);
		assertTrue(c.getLong(c.getColumnIndex("timestamp")) >= start);
		assertEquals(1, c.getInt(c.getColumnIndex("has_places")));
		c = query(PlacesContentProvider.CONTENT_URI, "place_id = '202'");
		assertTrue(c.moveToFirst());
		assertEquals("2", str(c, "route_id"));
		assertEquals(0, c.getInt(c.getColumnIndex("has_data")));
		assertEquals(6, query(PlacesContentProvider.CONTENT_URI, null).getCount());
		// The two routes bring two places-updated broadcasts, and six places in all; place 202 has
		// no details yet, so has_data is 0.
		assertEquals(2, sent("ACTION_PLACES_UPDATED"));

		final ListView list = (ListView) routes.findViewById(R.id.list);
		Host.waitFor(() -> list.getCount() == 2);
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		final Intent open = shadowOf(routes).getNextStartedActivity();
		Robolectric.buildActivity(RouteDetailsActivity.class, open).setup();
		Host.runServices(UserLocationService.class, FakeNotificationService.class);
		c = query(PlacesContentProvider.CONTENT_URI, "place_id = '101'");
		assertTrue(c.moveToFirst());
		final String json = new String(Files.readAllBytes(Paths.get("stubs/data/details/101.json")), "UTF-8");
		// JsonElement.toString gives Gson's compact form, so the stored media_items and quiz
		// columns must equal the details file's media and questions members in that form.
		assertEquals(JsonParser.parseString(json).getAsJsonObject().get("media").toString(), str(c, "media_items"));
		assertEquals(JsonParser.parseString(json).getAsJsonObject().get("questions").toString(), str(c, "quiz"));
		assertEquals(1, c.getInt(c.getColumnIndex("has_data")));
		final long stamp = c.getLong(c.getColumnIndex("timestamp"));
		assertTrue(stamp >= start);
		final int details = sent("ACTION_PLACE_DETAILS_UPDATED");
		assertTrue(details >= 1);

		// Opening the same details again within two hours must not refetch: the broadcast count
		// and the stored timestamp stay the same.
		Robolectric.buildActivity(RouteDetailsActivity.class, open).setup();
		Host.runServices(UserLocationService.class, FakeNotificationService.class);
		assertEquals(details, sent("ACTION_PLACE_DETAILS_UPDATED"));
		c = query(PlacesContentProvider.CONTENT_URI, "place_id = '101'");
		assertTrue(c.moveToFirst());
		assertEquals(stamp, c.getLong(c.getColumnIndex("timestamp")));
	}

	@Test
	public void routesAndDetailsRefetchOnlyAfterTwoHours() throws Exception {
		Host.startServer();
		syncRoutes();
		assertEquals(2, sent("ACTION_PLACES_UPDATED"));
		// Rewinding by one minute less than two hours keeps the count at 2; rewinding by one
		// minute more refetches both routes, taking it to 4.
		age(RoutesContentProvider.CONTENT_URI, null, HOURS_2 - 60000);
		syncRoutes();
		assertEquals(2, sent("ACTION_PLACES_UPDATED"));
		age(RoutesContentProvider.CONTENT_URI, null, HOURS_2 + 60000);
		syncRoutes();
		assertEquals(4, sent("ACTION_PLACES_UPDATED"));
		assertEquals(2, query(RoutesContentProvider.CONTENT_URI, null).getCount());
		// timestamp > now − 60000 shows that both rows were rewritten by the last fetch, not left
		// at their rewound value.
		assertEquals(2, query(RoutesContentProvider.CONTENT_URI, "timestamp > " + (System.currentTimeMillis() - 60000)).getCount());
		assertEquals(6, query(PlacesContentProvider.CONTENT_URI, null).getCount());

		details("101");
		assertEquals(1, sent("ACTION_PLACE_DETAILS_UPDATED"));
		age(PlacesContentProvider.CONTENT_URI, "place_id = '101'", HOURS_2 - 60000);
		details("101");
		assertEquals(1, sent("ACTION_PLACE_DETAILS_UPDATED"));
		age(PlacesContentProvider.CONTENT_URI, "place_id = '101'", HOURS_2 + 60000);
		details("101");
		assertEquals(2, sent("ACTION_PLACE_DETAILS_UPDATED"));
	}

	@Test
	public void notFoundStoresNothingAndMalformedJsonKeepsRows() throws Exception {
		Host.startServer();
		// The test expects route "9" and place "999" to be unknown to the server, so nothing is
		// stored and nothing is broadcast.
		mApp.startService(new Intent(mApp, PlacesUpdateService.class).putExtra(X + "EXTRA_ROUTE_ID", "9"));
		details("999");
		assertEquals(0, query(PlacesContentProvider.CONTENT_URI, null).getCount());
		assertEquals(0, sent("ACTION_PLACES_UPDATED") + sent("ACTION_PLACE_DETAILS_UPDATED"));

		syncRoutes();
		// Aged past two hours so that the next sync really fetches, through the malformed
		// responses below.
		age(RoutesContentProvider.CONTENT_URI, null, HOURS_2 + 60000);
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		final HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", ex -> {
			// places come back empty, the rest cut short
			final byte[] body = (ex.getRequestURI().getPath().startsWith("/places/") ? "" : "{\"routes\": [{\"places\": [").getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body; /places/ requests get nothing, and
			// every other path gets a cut-off routes document.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		});
		bad.start();
		// the content server answers malformed JSON: route its requests to the bad server
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + bad.getAddress().getPort());
		// Empty nonProxyHosts overrides the default list that bypasses the proxy for localhost and
		// 127.*, so local requests still reach the bad server.
		System.setProperty("http.nonProxyHosts", "");
		try {
			syncRoutes();
			mApp.startService(new Intent(mApp, PlacesUpdateService.class).putExtra(X + "EXTRA_ROUTE_ID", "1"));
			Host.runServices();
			details("101");
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
			bad.stop(0);
		}
		// The failed fetches keep both routes at their rewound timestamps and all six places, and
		// no place gains details.
		assertEquals(2, query(RoutesContentProvider.CONTENT_URI, "timestamp < " + (System.currentTimeMillis() - HOURS_2)).getCount());
		assertEquals(6, query(PlacesContentProvider.CONTENT_URI, null).getCount());
		assertEquals(0, query(PlacesContentProvider.CONTENT_URI, "has_data = 1").getCount());
	}

	private void syncRoutes() throws Exception {
		mApp.startService(new Intent(mApp, RoutesUpdateService.class).putExtra(X + "EXTRA_URL", Constants.ROUTES_URL));
		Host.runServices();
	}

	private void details(String placeId) throws Exception {
		mApp.startService(new Intent(mApp, PlaceDetailsUpdateService.class).putExtra(X + "EXTRA_PLACE_ID", placeId));
		Host.runServices();
	}

	/**
	 * Writes now − ms into the timestamp of every matching row; a null where clause ages all rows.
	 */
	private void age(Uri uri, String where, long ms) {
		final ContentValues v = new ContentValues();
		v.put("timestamp", System.currentTimeMillis() - ms);
		mApp.getContentResolver().update(uri, v, where, null);
	}

	private Cursor query(Uri uri, String where) {
		return mApp.getContentResolver().query(uri, null, where, null, null);
	}

	private static String str(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col));
	}

	/**
	 * Counts every broadcast the application has sent so far, so the totals grow across a test and
	 * never reset.
	 */
	private int sent(String action) {
		int n = 0;
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) if ((X + action).equals(i.getAction())) n++;
		return n;
	}
}
