/*
 * Downloads the route list for the stored user and replaces the stored routes with it. Each start
 * broadcasts a progress flag of true, the intent is then handled on the IntentService worker
 * thread, and destruction broadcasts false once the queue of starts is empty. onHandleIntent runs
 * an update when forced or when shouldUpdate finds a network and stale data. It writes one row per
 * route, holding the distance from the last saved location, and then starts a places update for
 * each route.
 */
package com.elrinor.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.elrinor.Constants;
import com.elrinor.Route;
import com.elrinor.ivn.R;
import com.elrinor.providers.RoutesContentProvider;
import com.elrinor.utils.LastKnownLocationHelper;
import com.elrinor.utils.RequestHelper;

public class RoutesUpdateService extends IntentService {
    private static final String TAG = "RoutesUpdateService";
    /**
     * Read through LastKnownLocationHelper at the start of each handled intent; every route's
     * distance is measured from it.
     */
    private Location mCurrentLocation;
    /**
     * Set once per handled intent and stamped on every inserted row; the delete step and
     * checkFreshness both use it as "now".
     */
    private long mCurrentUpdateTime;
    private ContentResolver mContentResolver;

    public RoutesUpdateService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContentResolver = getContentResolver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* Report that the update has started; onDestroy reports its end. */
        sendBroadcast(new Intent("com.elrinor.ivn.intent.action.PROGRESS_UPDATE").putExtra(
                "com.elrinor.ivn.intent.EXTRA_PROGRESS_STATUS", true));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        sendBroadcast(new Intent("com.elrinor.ivn.intent.action.PROGRESS_UPDATE").putExtra(
                "com.elrinor.ivn.intent.EXTRA_PROGRESS_STATUS", false));
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Taken before shouldUpdate runs, because checkFreshness compares the stored timestamps
        // against it.
        mCurrentUpdateTime = System.currentTimeMillis();
        mCurrentLocation = LastKnownLocationHelper.getLastKnownLocation(this);

        boolean forceUpdate = intent.getBooleanExtra("com.elrinor.ivn.intent.EXTRA_FORCE_UPDATE",
                false);
        // shouldUpdate short-circuits, so the provider query in checkFreshness runs only when a
        // network is up; a forced update skips all three checks.
        if (forceUpdate || shouldUpdate()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Falls back to user id "3" when none is stored, as checkFreshness does.
            String userId = sp.getString(getString(R.string.pref_user_id), "3");
            String routesUrl = intent.getStringExtra("com.elrinor.ivn.intent.EXTRA_URL");
            // The user id is appended as is: an EXTRA_URL of "x/" with user 3 requests "x/3".
            String url = routesUrl + userId;
            String jsonStr = RequestHelper.getJsonString(this, url,
                    Constants.USER_AGENT);
            // A null body returns before any write, so the stored routes are left untouched.
            if (jsonStr == null)
                return;
            // parse JSON, replace current Routes in content provider
            Route[] routes = null;
            try {
                // LOWER_CASE_WITH_UNDERSCORES maps Java field names such as routeId to JSON keys
                // such as route_id.
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                JsonObject rootObj = new JsonParser().parse(jsonStr).getAsJsonObject();
                JsonElement routesElement = rootObj.get("routes");
                // Only the array under "routes" is mapped; any other keys in the root object are
                // ignored.
                routes = gson.fromJson(routesElement, Route[].class);
            } catch (JsonSyntaxException | IllegalStateException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            // routes stays null when the body does not parse as an object or the root has no
            // "routes" value. In both cases the existing rows are kept.
            if (routes == null)
                return; // TODO propagate network error
            ContentValues[] cv = new ContentValues[routes.length];
            for (int i = 0; i < routes.length; i++) {
                cv[i] = new ContentValues();
                cv[i].put("user_id", userId);
                cv[i].put("route_id", routes[i].routeId);
                cv[i].put("name", routes[i].name);
                cv[i].put("description",
                        routes[i].description);
                cv[i].put("lat", routes[i].lat);
                cv[i].put("lon", routes[i].lon);
                Location routeLocation = new Location("json");
                routeLocation.setLatitude(routes[i].lat);
                routeLocation.setLongitude(routes[i].lon);
                // distanceTo gives metres. The value is fixed at update time and is not recomputed
                // when the user later moves.
                float distance = routeLocation.distanceTo(mCurrentLocation);
                cv[i].put("distance", distance);
                cv[i].put("timestamp",
                        mCurrentUpdateTime);
            }
            // remove routes from earlier updates before inserting the new ones
            mContentResolver.delete(RoutesContentProvider.CONTENT_URI,
                    "timestamp != " + mCurrentUpdateTime, null);
            // The delete above runs first, while no row yet carries mCurrentUpdateTime, and it has
            // no user_id filter. It therefore clears earlier rows of every user, and bulkInsert
            // then stores the new batch in one call.
            mContentResolver.bulkInsert(RoutesContentProvider.CONTENT_URI, cv);
            // start places update services once the routes they mark with has_places are stored
            for (Route route : routes)
                startService(new Intent(this, PlacesUpdateService.class)
                        .putExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID", route.routeId));
        }
    }

    /**
     * All three checks must pass. An unforced update is skipped when offline or when the stored
     * routes are less than two hours old.
     */
    private boolean shouldUpdate() {
        return checkConnectivity() && checkBattery() && checkFreshness();
    }

    private boolean checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is still connecting counts, so an update may start before the link is
        // fully up.
        return (ni != null && ni.isConnectedOrConnecting());
    }

    /*
     * Battery state is not checked; updates are always allowed.
     */
    private boolean checkBattery() {
        return true;
    }

    /**
     * Returns true (update needed) when no route of the stored user (default 3) with has_places = 1
     * exists, or when the newest one is older than two hours.
     */
    private boolean checkFreshness() {
        // The descending sort puts the newest matching row first; only that row's timestamp is
        // read.
        Cursor c = mContentResolver.query(RoutesContentProvider.CONTENT_URI,
                new String[] { "timestamp" },
                "user_id = ? AND has_places = 1", new String[] { PreferenceManager
                        .getDefaultSharedPreferences(this).getString(getString(R.string.pref_user_id), "3") },
                "timestamp DESC");
        boolean fresh = false;
        if (c.moveToFirst()) {
            long lastUpdateTime = c.getLong(c
                    .getColumnIndex("timestamp"));
            // in ms
            fresh = (mCurrentUpdateTime - lastUpdateTime <= 2 * 60 * 60 * 1000);
        }
        c.close();
        return !fresh;
    }
}
