/*
 * Simulates arriving at a place. After a delay it picks a random place of the route that has an
 * alert source, unlocks it in the places provider, posts a notification that opens
 * RouteDetailsActivity for that place, vibrates, and broadcasts ACTION_SHOW_ALERT with the same
 * extras. Intents are handled one at a time on the IntentService worker thread, so the sleep does
 * not block the UI. onHandleIntent sets the routeId field before unlockPlace reads it.
 */
package com.elrinor.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;

import com.elrinor.Place;
import com.elrinor.activities.RouteDetailsActivity;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;

public class FakeNotificationService extends IntentService 
{
	private static final String TAG = "FakeNotificationService";
	private String routeId;
	private NotificationManager mNotificationManager;
	
	public FakeNotificationService()
	{
		super("FakeNotificationService");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		routeId = intent.getStringExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID");
		// The delay is in milliseconds: 10000, or ten seconds, when the extra is absent.
		int time = intent.getIntExtra("com.elrinor.ivn.intent.EXTRA_TIME", 10000);
		Place place = getRandomPlace(routeId);
		
		// When the route has no place with an alert source, no notification, vibration or
		// broadcast happens.
		if (place != null)
		{
			try
			{
				// An interrupt only ends the wait early; the alert is still shown.
				Thread.sleep(time);
			}
			catch (InterruptedException exc) {}
			
			Resources res = getResources();
			unlockPlace(place.placeId);
			// Removes every notification this app has posted before posting the new one.
			mNotificationManager.cancelAll();
			int icon = android.R.drawable.star_on;
			String tickerText = String.format(res.getString(R.string.msg_notify), place.name);
			long when = System.currentTimeMillis();
			String contentText = res.getString(R.string.msg_tap_for_more);
			
		    Notification notification = new Notification(icon, tickerText, when);
		    Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.sound_pop);
		    notification.sound = uri;
		    notification.flags = Notification.FLAG_AUTO_CANCEL;
		    Bundle data = new Bundle();
			data.putString("com.elrinor.ivn.intent.EXTRA_ROUTE_ID", routeId);
			data.putString("com.elrinor.ivn.intent.EXTRA_PLACE_ID", place.placeId);
			data.putBoolean("com.elrinor.ivn.intent.EXTRA_SHOW_ALERT", true);
			Intent notificationIntent = new Intent(this, RouteDetailsActivity.class);
			notificationIntent.putExtras(data);
		    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		    // extras, so tapping any earlier notification opens the most recent place.
		    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    notification.setLatestEventInfo(this, tickerText, contentText, contentIntent);
		    
		    // The id comes from the place id, so a repeat alert for the same place replaces its
		    // own notification.
		    mNotificationManager.notify(place.placeId.hashCode(), notification);
		    
		    Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		    // No initial delay, then 500 ms of vibration, a 300 ms pause and 500 ms more; -1 means
		    // the pattern plays once.
		    long[] pattern = {0, 500, 300, 500};
		    v.vibrate(pattern, -1);
		    
		    Intent intentAlert = new Intent("com.elrinor.ivn.intent.ACTION_SHOW_ALERT");
		    intentAlert.putExtras(data);
		    sendBroadcast(intentAlert);
		}
	}
	
	private void unlockPlace(String placeId)
	{
		ContentValues values = new ContentValues();
		values.put(PlacesContentProvider.KEY_IS_LOCKED, false);
		String where = PlacesContentProvider.KEY_ROUTE_ID + " = ? AND " + PlacesContentProvider.KEY_PLACE_ID + " = ?";
		// This goes through the collection URI, so the where clause chooses the rows, and every
		// row with this route and place id is unlocked.
		getContentResolver().update(PlacesContentProvider.CONTENT_URI, values, where, new String[] { String.valueOf(routeId), placeId });
	}
	
	private Place getRandomPlace(String routeId)
	{
		Place place = null;
		String projection[] = { PlacesContentProvider.KEY_PLACE_ID,
								PlacesContentProvider.KEY_NAME };
		// Places stored without an alert have a null alert_source and are never chosen.
		String where = PlacesContentProvider.KEY_ROUTE_ID + " = ? AND " + PlacesContentProvider.KEY_ALERT_SOURCE + " IS NOT NULL";
		// the sort order also limits the result to one random row
		String sortOrder = "RANDOM() LIMIT 1";
		Cursor places = getContentResolver().query(PlacesContentProvider.CONTENT_URI, projection, where, new String[] { String.valueOf(routeId) }, sortOrder);
		// An empty cursor leaves place null, which onHandleIntent treats as nothing to show.
		if (places.moveToFirst())
		{
			place = new Place();
			place.placeId = places.getString(places.getColumnIndex(PlacesContentProvider.KEY_PLACE_ID));
			place.name = places.getString(places.getColumnIndex(PlacesContentProvider.KEY_NAME));
		}
		places.close();
		return place;
	}

}
