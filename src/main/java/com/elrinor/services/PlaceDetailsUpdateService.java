/*
 * Fetches media and quiz data for one place, stores them in the places provider and broadcasts
 * ACTION_PLACE_DETAILS_UPDATED. onHandleIntent sets the update-time and place-id fields first,
 * because shouldUpdate and its checks read them. A fetch happens only when there is a network
 * connection and no stored details newer than two hours. PROGRESS_UPDATE broadcasts bracket the
 * work: true on each start command, false when the service is destroyed after its queue empties.
 */
package com.elrinor.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.elrinor.Constants;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.utils.RequestHelper;

public class PlaceDetailsUpdateService extends IntentService 
{
	private static final String TAG = "PlaceDetailsUpdateService";
	private ContentResolver mContentResolver;
	private long mCurrentUpdateTime;
	private String placeId;
	
	public PlaceDetailsUpdateService()
	{
		super("PlaceDetailsUpdateService");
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
		// This is sent for each start request, before the intent is queued for onHandleIntent.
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
		placeId = intent.getStringExtra("com.elrinor.ivn.intent.EXTRA_PLACE_ID");		
		
		if (placeId != null && shouldUpdate())
		{
			// The place id is appended directly to the base URL.
			String url = Constants.PLACE_DETAILS_URL + placeId;
			String jsonData = RequestHelper.getJsonString(this, url, Constants.USER_AGENT);
			String mediaItems = null;
			String questions = null;
			
			if (jsonData == null)
				Log.d(TAG, "Null json.");
			else
			{
				
				try
				{
					JsonParser jsonParser = new JsonParser();
					JsonObject responseObject = jsonParser.parse(jsonData).getAsJsonObject();
					// toString keeps each member as JSON text, which is stored unchanged in the
					// media_items and quiz columns.
					mediaItems = responseObject.get("media").toString();
					questions = responseObject.get("questions").toString();
				}
				catch(JsonSyntaxException | IllegalStateException e)
				{
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					// Nothing is stored, so the next visit fetches the details again.
					return;
				}
				
				//save to the database and sent broadcast update
				ContentValues values = new ContentValues();
				values.put(PlacesContentProvider.KEY_MEDIA, mediaItems);
				values.put(PlacesContentProvider.KEY_QUIZ, questions);
				// The row is marked as having details and stamped with this run's time, which
				// checkFreshness reads on the next request.
				values.put(PlacesContentProvider.KEY_HAS_DETAILS, true);
				values.put(PlacesContentProvider.KEY_TIMESTAMP, mCurrentUpdateTime);
				
				// The match is on place id only, so the row for this place in every route gets the
				// details.
				String where = PlacesContentProvider.KEY_PLACE_ID + " = ?";					
				mContentResolver.update(PlacesContentProvider.CONTENT_URI, values, where, new String[] { placeId });
				sendBroadcast(new Intent("com.elrinor.ivn.intent.ACTION_PLACE_DETAILS_UPDATED"));
			}
		}
	}
	
	private boolean shouldUpdate()
	{
		// && short-circuits, so without connectivity the freshness query never runs.
		return checkConnectivity() && checkBattery() && checkFreshness();	
	}
	
	private boolean checkConnectivity()
	{
		boolean res = false;
		ConnectivityManager connectManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo info = connectManager.getActiveNetworkInfo();
	   
	    //Check if there is any connectivity
		if (info != null && info.isConnectedOrConnecting())
			res = true;
		
		return res;
	}
	
	private boolean checkBattery()
	{
		return true;
	}
	
	private boolean checkFreshness()
	{
		boolean fresh = false;
		
		String where = PlacesContentProvider.KEY_PLACE_ID + " = ? AND " + PlacesContentProvider.KEY_HAS_DETAILS + " = 1";
		// Only rows with has_data = 1 count, newest first, so the first row holds the latest
		// update. PlacesUpdateService stores new rows with has_data false, so details are fetched
		// again after a places refresh.
		Cursor places = mContentResolver.query(PlacesContentProvider.CONTENT_URI, new String[] {PlacesContentProvider.KEY_TIMESTAMP}, where, new String[] { placeId }, PlacesContentProvider.KEY_TIMESTAMP + " DESC");
		if (places.moveToFirst())
		{
			//check if details are fresh (updated within the last two hours)
			long lastUpdateTime = places.getLong(places.getColumnIndex(PlacesContentProvider.KEY_TIMESTAMP));
			// For example, an update 90 minutes ago is 5,400,000 ms, which is within the limit, so
			// the details count as fresh and nothing is fetched; 3 hours ago is 10,800,000 ms,
			// which triggers a fetch.
			if (mCurrentUpdateTime - lastUpdateTime <= 7200000L)
				fresh = true;	
		}
		places.close();
		//return the opposite result
		return !fresh;
	}

}
