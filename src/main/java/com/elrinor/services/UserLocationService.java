/*
 * Watches GPS for one route and reacts when the user enters the geofence of one of its places. A
 * start carrying a route id loads that route's fences from PlacesContentProvider, then requests
 * GPS updates: often when fences exist, rarely when none do. Each location is saved and tested
 * against every fence. An entry unlocks the place, posts a notification, vibrates and broadcasts a
 * show-alert intent. A places-updated broadcast reloads the fences, and onDestroy undoes the
 * notifications, the location listener and the receiver.
 */
package com.elrinor.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Toast;

import com.elrinor.GeoFence;
import com.elrinor.activities.RouteDetailsActivity;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.utils.LastKnownLocationHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class UserLocationService extends Service implements LocationListener {
    private static final String TAG = "UserLocationService";
    private LocationManager mLocationManager;
    private NotificationManager mNotificationManager;
    /**
     * Rebuilt from the provider on every handleIntent call, so it always reflects the places
     * stored at the last reload.
     */
    private ArrayList<GeoFence> geoFences;
    /** Places whose fence holds the user now; each is unlocked and announced once per entry. */
    private final HashSet<String> insidePlaceIds = new HashSet<String>();
    /**
     * Kept across starts, so a later start without extras, such as the null intent of a sticky
     * restart, reuses the last route.
     */
    private String routeId;
    private static final float MIN_DIST = 5f; // in meters
    private static final float MAX_DIST = 50f; // in meters
    /**
     * The 10 s / 5 m pair is the fast rate used while fences exist; the 120 s / 50 m pair is the
     * slow rate used otherwise.
     */
    private static final int MIN_TIME = 10000; // in milliseconds
    private static final int MAX_TIME = 120000; // in milliseconds

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(
                "com.elrinor.ivn.intent.ACTION_PLACES_UPDATED"));
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Clears every notification this service posted, so the place alerts vanish once tracking
        // stops.
        mNotificationManager.cancelAll();
        mLocationManager.removeUpdates(this);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retVal;
        if (intent != null && intent.getExtras() != null) {
            routeId = intent.getStringExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID");
        }
        // With no route ever given there is nothing to watch, so the service stops at once instead
        // of requesting location updates.
        if (routeId == null) {
            stopSelf();
            retVal = START_STICKY_COMPATIBILITY;
        } else {
            handleIntent(intent);
            // Returns the Service default start mode, so the system may restart the service after
            // it is killed.
            retVal = super.onStartCommand(intent, flags, startId);
        }
        return retVal;
    }

    private void handleIntent(Intent intent) {
        // read geofences
        boolean hasFences = initGeoFences();
        // The same listener is passed on every call, so each call replaces the earlier request's
        // rate instead of adding a second listener.
        if (hasFences) {
            // track location frequently while there are geofences to check
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_TIME, MIN_DIST, this);
        } else {
            // no geofences, no need to track location frequently
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MAX_TIME, MAX_DIST, this);
        }
    }

    private boolean initGeoFences() {
        geoFences = new ArrayList<GeoFence>();
        ContentResolver cr = getContentResolver();
        String projection[] = new String[] {
                "place_id",
                "name",
                "geofence",
        };
        // sqlEscapeString quotes the id and doubles any quotes inside it: abc becomes 'abc' and
        // O'Neil becomes 'O''Neil'.
        String selection = "route_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(routeId));
        Cursor c = cr.query(PlacesContentProvider.CONTENT_URI, projection,
                selection, null, null);
        // An empty result leaves geoFences empty and selects the slow tracking rate.
        if (c.getCount() == 0) {
            c.close();
            return false;
        }
        while (c.moveToNext()) {
            String fenceStr = c.getString(c.getColumnIndex("geofence"));
            GeoFence fence = new GeoFence(fenceStr);
            fence.placeId = c.getString(c.getColumnIndex("place_id"));
            fence.name = c.getString(c.getColumnIndex("name"));
            geoFences.add(fence);
        }
        c.close();
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        LastKnownLocationHelper.saveLastKnownLocation(this, location);
        checkPositionInFences(location);
    }

    private void checkPositionInFences(Location location) {
        // insidePlaceIds is not cleared when the fences are reloaded, so a place the user is
        // already inside is not announced again after a reload.
        for (GeoFence fence : geoFences) {
            // Only entering a fence (-1 after being outside) acts; leaving it (1) lets the next
            // entry act again.
            int inside = fence.positionInFence(location);
            // HashSet.add returns false for an id already present, so repeated -1 readings while
            // staying inside do nothing. Any result other than -1 or 1 leaves the set unchanged.
            if (inside == -1 && insidePlaceIds.add(fence.placeId)) {
                unlockPlace(fence.placeId);
                // pop notification
                notifyUser(fence);
            } else if (inside == 1) {
                insidePlaceIds.remove(fence.placeId);
            }
        }
    }

    private void notifyUser(GeoFence fence) {
        final Resources res = getResources();
        // Removes the previous place notification first, so at most one place notification is
        // shown at a time.
        mNotificationManager.cancelAll();
        int icon = android.R.drawable.star_on;
        String ticker = String.format(res.getString(R.string.msg_notify), fence.name);
        long when = System.currentTimeMillis();
        String message = res.getString(R.string.msg_tap_for_more);
        Notification notif = new Notification(icon, ticker, when);
        // get flag, play sound only if no alert will be shown
        String[] projection = new String[] {"alert_source" };
        String selection = "route_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(routeId)) + " AND ";
        selection += "place_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(fence.placeId));
        ContentResolver cr = getContentResolver();
        boolean hasAlert = false;
        Cursor c = cr.query(PlacesContentProvider.CONTENT_URI, projection, selection, null, null);
        // When no matching row exists, hasAlert stays false and the beep is played.
        if (c.moveToFirst()) {
            hasAlert = c.getString(c.getColumnIndex("alert_source")) != null;
        }
        c.close();
        if (!hasAlert) {
            // The sound URI points at the bundled nf_beep raw resource of this package.
            notif.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.nf_beep);
        }
        notif.flags = Notification.FLAG_AUTO_CANCEL;
        Bundle extras = new Bundle();
        extras.putString("com.elrinor.ivn.intent.EXTRA_ROUTE_ID", routeId);
        extras.putString("com.elrinor.ivn.intent.EXTRA_PLACE_ID", fence.placeId);
        if (hasAlert) {
            extras.putBoolean("com.elrinor.ivn.intent.EXTRA_SHOW_ALERT", true);
        }
        Intent contentIntent = new Intent(this, RouteDetailsActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent.putExtras(extras);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with this place's; cancelAll above keeps only the newest notification pointing at
        // it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.setLatestEventInfo(this, ticker, message, pendingIntent);
        // notification id determines whether a new notification will be
        // launched or notification combining will happen
        mNotificationManager.notify(fence.placeId.hashCode(), notif);
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The pattern waits 0 ms, vibrates 500 ms, pauses 300 ms and vibrates 500 ms; the repeat
        // index -1 plays it once.
        long[] pattern = { 0, 500, 300, 500};
        v.vibrate(pattern, -1);
        // Sends the same route and place extras as the notification, plus EXTRA_SHOW_ALERT when
        // the place has an alert_source.
        sendBroadcast(new Intent("com.elrinor.ivn.intent.ACTION_SHOW_ALERT").putExtras(extras));
    }

    private void unlockPlace(String placeId) {
        ContentValues values = new ContentValues();
        values.put("is_locked", false);
        String selection = "route_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(routeId)) + " AND ";
        selection += "place_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(placeId));
        ContentResolver cr = getContentResolver();
        // Only the row matching both the current route and this place is updated.
        cr.update(PlacesContentProvider.CONTENT_URI, values, selection, null);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            // A disabled provider sends no updates; the listener stays registered so that
            // onProviderEnabled resumes at the fast 10 s / 5 m rate whether or not any geofences
            // were loaded.
            Toast.makeText(this,getResources()
                    .getString(R.string.toast_gps_error),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
        // Always restores the fast rate, even when no fences were loaded.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                MIN_TIME, MIN_DIST, this);
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported, so the service runs only through start commands.
        return null;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Reloads the geofences when places have been updated
        @Override
        public void onReceive(Context context, Intent intent) {
            // The received intent is not used; the fences are reloaded for the current routeId and
            // the tracking rate is chosen again.
            handleIntent(intent);
        }
    };
}
