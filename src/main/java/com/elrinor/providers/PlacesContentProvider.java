/*
 * Stores tour places in one SQLite table and serves them through a content URI with two shapes:
 * the whole collection ("places") and one row addressed by its _id ("places/<id>"). The static
 * UriMatcher picks the shape for getType, query, delete and update, while insert and bulkInsert
 * write to the table whatever URI they get. onCreate must open the database first, because the
 * data operations all go through the shared db handle. Successful writes notify the
 * ContentResolver, so cursors registered in query can reload.
 */
package com.elrinor.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class PlacesContentProvider extends ContentProvider
{
	/**
	 * Row URIs that insert builds from this, such as ".../places/12", have one more path segment
	 * and so resolve to ITEM_ID in the matcher below.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.elrinor.ivn.provider.places/places");
	private static final String OBJECTS = "places";
	private static final String DATABASE_NAME = "places.db";
	private static final String DATABASE_TABLE = "places_table";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Match codes from uriMatcher: ITEM for the collection path, ITEM_ID for a path with one extra
	 * segment.
	 */
	private static final int ITEM = 1;
	private static final int ITEM_ID = 2;
	private static final String TAG = "PlacesContentProvider";
	private SQLiteDatabase db;
	private static final UriMatcher uriMatcher;
	
	public static final String KEY_ID = "_id";
	public static final String KEY_ROUTE_ID = "route_id";
	public static final String KEY_PLACE_ID = "place_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	public static final String KEY_GEOFENCE = "geofence";
	public static final String KEY_PIN = "pin";
	public static final String KEY_NEXT = "next";
	public static final String KEY_PREV = "prev";
	public static final String KEY_IS_MAP_POINT = "is_map_point";
	public static final String KEY_IS_LOCKED = "is_locked";
	public static final String KEY_ALERT_TYPE = "alert_type";
	public static final String KEY_ALERT_SOURCE = "alert_source";
	public static final String KEY_MEDIA = "media_items";
	public static final String KEY_QUIZ = "quiz";
	public static final String KEY_DISTANCE = "distance";
	/**
	 * The value is has_data, the column name DatabaseHelper creates, so queries must use this
	 * constant rather than a name built from the key.
	 */
	public static final String KEY_HAS_DETAILS = "has_data";
	public static final String KEY_TIMESTAMP = "timestamp";
	
	static 
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.elrinor.ivn.provider.places", "places", ITEM);
		// "*" matches any single text segment, so "places/abc" also resolves to ITEM_ID and that
		// text is used as the _id value; deeper paths such as "places/1/x" match nothing.
		uriMatcher.addURI("com.elrinor.ivn.provider.places", "places/*", ITEM_ID);
	}

	@Override
	public boolean onCreate()
	{
		boolean res = true;
		Context context = getContext();
		// getWritableDatabase runs DatabaseHelper.onCreate on first open, or onUpgrade when the
		// stored version differs.
		DatabaseHelper dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		try
		{
			db = dbHelper.getWritableDatabase();
		}
		catch (SQLiteException ex)
		{
			db = null;
			Log.d(TAG, "Database Opening exception");
		}
		
		// Returning false tells the platform the provider failed to start; db stays null in that
		// case.
		if (db == null)
			res = false;
		
		return res;

	}

	@Override
	public String getType(Uri uri) 
	{
		String type;
		switch (uriMatcher.match(uri))
		{
			case ITEM:
				// MIME types follow the Android cursor convention: dir for the collection, item
				// for a single row.
				type = "vnd.android.cursor.dir/vnd.com.elrinor.ivn." + OBJECTS + ".dir";
				break;
			
			case ITEM_ID:
				type = "vnd.android.cursor.item/vnd.com.elrinor.ivn." + OBJECTS + ".item";
				break;
				
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort) 
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(DATABASE_TABLE);
		
		//If this is a row query, limit the result set to the passed in row.
		switch (uriMatcher.match(uri)) {
		//If returning a single item, append the row to the query.
		case ITEM_ID:
			// SQLiteQueryBuilder ANDs this clause with the caller's selection, and the id is added
			// as a quoted literal, so "places/7" adds _id='7'.
			queryBuilder.appendWhere(KEY_ID + "=");
			queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		// URIs that match nothing fall through here and query the whole table rather than
		// throwing.
		default: break;
		}
		
		//If no sort order is specified sort by row id
		String orderBy;
		if (TextUtils.isEmpty(sort)) {
			orderBy = KEY_ID + " ASC";
		} else {
			orderBy = sort;
		}
		
		//Apply the query to the underlying database.
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs,
									  null, null, orderBy);
		
		//Register the contexts ContentResolver to be notified if the cursor result set changes. 
		c.setNotificationUri(getContext().getContentResolver(), uri);
		//Return a cursor to the query result.
		return c;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues)
	{
		// db.insert returns -1 on failure and the new _id on success; id 12, for example, is
		// appended to CONTENT_URI, notified and returned.
		long _id = db.insert(DATABASE_TABLE, "nullhack", _initialValues);
		if (_id > 0)
		{ 
			Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, _id);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		
		// A failed insert ends in this exception, never in a null return.
		throw new SQLException("Failed to insert row into " + _uri);
	}
	
    /**
     * Insert records in bulk.
     * This uses the db.beginTransaction() method to improve performance.
     */
    @Override
    public int bulkInsert(Uri _uri, ContentValues[] valuesArray) {
	    int count = 0;
	    
	    // One transaction covers the batch: the first failed row throws, endTransaction then runs
	    // without setTransactionSuccessful, and every row is rolled back, so the method either
	    // returns the array length or throws. An empty array commits nothing, still notifies and
	    // returns 0.
	    db.beginTransaction();
	    try 
	    {
	    	for (ContentValues values : valuesArray)
	    	{
	    		long _id = db.insert(DATABASE_TABLE, "nullhack", values);
	    		if (_id > 0)
	    			count++;
	    		else
	    			throw new SQLException("Failed to insert row into " + _uri);
	    	}
	    	// Observers get one notification on the caller's URI before the commit, not one per
	    	// row.
	    	getContext().getContentResolver().notifyChange(_uri, null);
	        db.setTransactionSuccessful();
	    }
	    finally
	    {
	    	db.endTransaction();
	    }
	    
	    return count;
    }

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		int count = 0;
		String rowId;
		
		switch (uriMatcher.match(uri)) 
		{
			case ITEM:
				// On the collection URI the caller's where and whereArgs pass through unchanged; a
				// null where deletes every row.
				count = db.delete(DATABASE_TABLE, where , whereArgs);
				break;
				
			case ITEM_ID:
				rowId = uri.getPathSegments().get(1);
				// The row id fills the leading placeholder, and the caller's where is put in
				// parentheses so an OR inside it cannot widen the match. For example, "places/5"
				// with where "name = ?" and args {"A"} becomes "_id=? AND (name = ?)" with args
				// {"5", "A"}.
				count = db.delete(DATABASE_TABLE, KEY_ID + "=?" + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), appendIdArg(rowId, whereArgs));
				break;
				
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		// The notification is sent even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) 
	{
		int count = 0;
		String rowId;
		
		switch (uriMatcher.match(uri)) 
		{
			case ITEM:
				// FakeNotificationService and PlaceDetailsUpdateService update through this path
				// with their own where clauses; a null where updates every row.
				count = db.update(DATABASE_TABLE, values, where, whereArgs);
				break;
			
			case ITEM_ID:
				rowId = uri.getPathSegments().get(1);
				count = db.update(DATABASE_TABLE, values, KEY_ID + "=?" + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), appendIdArg(rowId, whereArgs));
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/**
	 * Puts the id first so it fills the leading "_id=?" placeholder, followed by the caller's
	 * arguments in their order; null arguments give just the id.
	 */
	private static String[] appendIdArg(String id, String[] whereArgs)
	{
		if (whereArgs == null)
			return new String[] { id };
		String[] args = new String[whereArgs.length + 1];
		args[0] = id;
		System.arraycopy(whereArgs, 0, args, 1, whereArgs.length);
		return args;
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * The column names must match the KEY_ constants. Boolean values from ContentValues are
		 * stored as 1 or 0, which is what the has_data = 1 test in PlaceDetailsUpdateService
		 * depends on.
		 */
		private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "route_id TEXT, "
			+ "place_id TEXT, "
			+ "name TEXT, "
			+ "description TEXT, "
			+ "lat DOUBLE, "
			+ "lon DOUBLE, "
			+ "geofence TEXT, "
			+ "pin TEXT, "
			+ "next TEXT, "
			+ "prev TEXT, "
			+ "is_map_point TEXT, "
			+ "is_locked BOOLEAN, "
			+ "alert_type TEXT, "
			+ "alert_source TEXT, "
			+ "media_items TEXT, "
			+ "quiz TEXT, "
			+ "distance DOUBLE, "
			+ "has_data BOOLEAN, "
			+ "timestamp LONG); ";

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) 
		{
			_db.execSQL(DATABASE_CREATE);

		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Any version change discards every stored row; rows come back only through later
			// inserts.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(_db);

		}

	}
}
