/*
 * Downloads the place list of one route and turns each place into a row, including its distance
 * from the device's last known location. It then replaces the route's stored rows with the new
 * ones and marks the route as having places. A single time value stamps every row of a run.
 * PROGRESS_UPDATE broadcasts send true on each start command and false when the service is
 * destroyed.
 */
package com.elrinor.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.elrinor.Constants;
import com.elrinor.Place;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.providers.RoutesContentProvider;
import com.elrinor.utils.LastKnownLocationHelper;
import com.elrinor.utils.RequestHelper;

public class PlacesUpdateService extends IntentService 
{
	private static final String TAG = "PlacesUpdateService";
	private ContentResolver mContentResolver;
	private Location mCurrentLocation;
	private long mCurrentUpdateTime;
	
	public PlacesUpdateService()
	{
		super("PlacesUpdateService");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		mContentResolver = getContentResolver();		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		sendBroadcast(new Intent("com.elrinor.ivn.intent.action.PROGRESS_UPDATE").putExtra("com.elrinor.ivn.intent.EXTRA_PROGRESS_STATUS", true));
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		sendBroadcast(new Intent("com.elrinor.ivn.intent.action.PROGRESS_UPDATE").putExtra("com.elrinor.ivn.intent.EXTRA_PROGRESS_STATUS", false));
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		
		mCurrentUpdateTime = System.currentTimeMillis();
		// The location is read once per intent, so every place in the run is measured from the
		// same point.
		mCurrentLocation = LastKnownLocationHelper.getLastKnownLocation(this);
		
		String routeId = intent.getStringExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID");
		String url = Constants.PLACES_URL + routeId;
		String jsonData = RequestHelper.getJsonString(this, url, Constants.USER_AGENT);
		Place[] places = null;
		
		if (jsonData == null)
			Log.d(TAG, "Null json.");
		else
		{			
			try
			{
				// LOWER_CASE_WITH_UNDERSCORES maps JSON names to camelCase fields: "place_id"
				// fills placeId, for example, and "is_map_point" fills isMapPoint.
				Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
				JsonParser jsonParser = new JsonParser();
				JsonObject responseObject = jsonParser.parse(jsonData).getAsJsonObject();
				// getAsJsonObject throws IllegalStateException when the top-level JSON is not an
				// object; either caught exception leaves places null.
				places =  gson.fromJson(responseObject.get("places"), Place[].class);
			}
			catch(JsonSyntaxException | IllegalStateException e)
			{
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
			
			if (places != null)
			{
				Location placeLoc;
				ContentValues[] allPlaces = new ContentValues[places.length];
				//save to the database and sent broadcast update
				for (int i = 0; i < places.length; i++)
				{
					allPlaces[i] = new ContentValues();				
					allPlaces[i].put(PlacesContentProvider.KEY_ROUTE_ID, routeId);
					allPlaces[i].put(PlacesContentProvider.KEY_PLACE_ID, places[i].placeId);
					allPlaces[i].put(PlacesContentProvider.KEY_NAME, places[i].name);
					allPlaces[i].put(PlacesContentProvider.KEY_DESCRIPTION, places[i].description);
					allPlaces[i].put(PlacesContentProvider.KEY_LAT, places[i].lat);
					allPlaces[i].put(PlacesContentProvider.KEY_LON, places[i].lon);
					allPlaces[i].put(PlacesContentProvider.KEY_GEOFENCE, places[i].geoFence);
					allPlaces[i].put(PlacesContentProvider.KEY_PIN, places[i].pin);
					allPlaces[i].put(PlacesContentProvider.KEY_NEXT, places[i].nextPlaceId);
					allPlaces[i].put(PlacesContentProvider.KEY_PREV, places[i].prevPlaceId);
					// A place without an alert gets a null type and source, which keeps it out of
					// FakeNotificationService's random choice.
					allPlaces[i].put(PlacesContentProvider.KEY_ALERT_TYPE, (places[i].alert != null)?places[i].alert.type:null);
					allPlaces[i].put(PlacesContentProvider.KEY_ALERT_SOURCE, (places[i].alert != null)?places[i].alert.source:null);
					allPlaces[i].put(PlacesContentProvider.KEY_IS_MAP_POINT, places[i].isMapPoint);
					allPlaces[i].put(PlacesContentProvider.KEY_IS_LOCKED, places[i].isLocked);
					// Every new row starts without details, and the media and quiz columns stay
					// unset.
					allPlaces[i].put(PlacesContentProvider.KEY_HAS_DETAILS, false);
					placeLoc = new Location("json");
					placeLoc.setLatitude(places[i].lat);
					placeLoc.setLongitude(places[i].lon);
					// Location.distanceTo gives the straight-line distance in meters.
					float distance = placeLoc.distanceTo(mCurrentLocation);
					allPlaces[i].put(PlacesContentProvider.KEY_DISTANCE, distance);
					// Because every row of this run shares the same stamp, the delete that follows
					// can tell the new run's rows from older ones.
					allPlaces[i].put(PlacesContentProvider.KEY_TIMESTAMP, mCurrentUpdateTime);
				}
				
				//purge all older places
				mContentResolver.delete(PlacesContentProvider.CONTENT_URI, PlacesContentProvider.KEY_ROUTE_ID + " = ? AND " + PlacesContentProvider.KEY_TIMESTAMP + " != " + mCurrentUpdateTime, new String[] { String.valueOf(routeId) });
				// The delete just before this runs ahead of the insert, so it removes every
				// earlier row of the route; an empty places array leaves the route with no rows at
				// all. bulkInsert writes the whole batch in one transaction, so a single failed
				// row rolls back all of them.
				mContentResolver.bulkInsert(PlacesContentProvider.CONTENT_URI, allPlaces);
			}
			
			// This is broadcast even when parsing failed, but not when the download returned null.
			sendBroadcast(new Intent("com.elrinor.ivn.intent.ACTION_PLACES_UPDATED"));
			//update related route has_places field, only once its places are stored
			ContentValues values = new ContentValues();
			values.put("has_places", true);
			// The has_places column belongs to the routes provider, and the row is matched by
			// route_id.
			if (places != null) mContentResolver.update(RoutesContentProvider.CONTENT_URI, values, "route_id = ?", new String[] { String.valueOf(routeId) });
		}
	}

}
