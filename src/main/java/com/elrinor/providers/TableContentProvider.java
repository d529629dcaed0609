/*
 * Keeps one table in its own SQLite file, created on first open with an autoincrement _id key
 * ahead of the subclass's columns. A UriMatcher splits URIs into the whole table and one row by
 * _id; the row form folds "_id=?" into the caller's selection. Every write notifies the content
 * resolver, and each query cursor watches its URI, so loaders re-query after inserts, updates and
 * deletes.
 */
package com.elrinor.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Content provider over a single SQLite table, in PlacesContentProvider's style. The "<objects>"
 * path addresses the whole table, and "<objects>/<id>" addresses one row by _id.
 */
abstract class TableContentProvider extends ContentProvider
{
	/**
	 * Raising this makes onUpgrade drop and recreate the table, discarding every stored row.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final int ITEM = 1;
	private static final int ITEM_ID = 2;
	private static final String KEY_ID = "_id";
	private final Uri mContentUri;
	private final String mObjects;
	private final String mDatabaseName;
	private final String mTable;
	private final String mTag;
	private final String mColumns;
	/**
	 * ITEM matches the bare objects path, ITEM_ID the path with one more segment.
	 */
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Null when opening failed in onCreate.
	 */
	private SQLiteDatabase mDb;

	/**
	 * columns lists the table's columns after _id, as in CREATE TABLE.
	 */
	protected TableContentProvider(Uri contentUri, String databaseName, String table, String columns)
	{
		mContentUri = contentUri;
		mObjects = contentUri.getLastPathSegment();
		mDatabaseName = databaseName;
		mTable = table;
		mTag = getClass().getSimpleName();
		mColumns = columns;
		uriMatcher.addURI(contentUri.getAuthority(), mObjects, ITEM);
		// "*" matches any one segment, so routes/5 and routes/abc both map to ITEM_ID.
		uriMatcher.addURI(contentUri.getAuthority(), mObjects + "/*", ITEM_ID);
	}

	@Override
	public boolean onCreate()
	{
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context, mDatabaseName, null, DATABASE_VERSION);
		try
		{
			// The first open runs DatabaseHelper.onCreate, which creates the table.
			mDb = dbHelper.getWritableDatabase();
		}
		catch (SQLiteException ex)
		{
			mDb = null;
			Log.d(mTag, "Database Opening exception");
		}
		// false reports that the provider could not open its database.
		return mDb != null;
	}

	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case ITEM:
				return "vnd.android.cursor.dir/vnd.com.elrinor.ivn." + mObjects + ".dir";
			case ITEM_ID:
				return "vnd.android.cursor.item/vnd.com.elrinor.ivn." + mObjects + ".item";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort)
	{
		// Only the row form narrows the query; any other URI queries the whole table.
		if (uriMatcher.match(uri) == ITEM_ID)
		{
			// concatenateWhere yields "(_id=?) AND (selection)", or just "_id=?" when selection is
			// empty.
			selection = DatabaseUtils.concatenateWhere(KEY_ID + "=?", selection);
			// The id is prepended to the arguments so it binds the first placeholder, the one
			// concatenateWhere put first; segment 1 is the id after the objects segment.
			selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1) }, selectionArgs);
		}
		// With no sort given, rows come back in _id order.
		String orderBy = TextUtils.isEmpty(sort) ? KEY_ID + " ASC" : sort;
		Cursor c = mDb.query(mTable, projection, selection, selectionArgs, null, null, orderBy);
		// Lets a CursorLoader re-query when notifyChange fires for this URI or a row under it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues)
	{
		long _id = mDb.insert(mTable, "nullhack", _initialValues);
		// insert returns -1 on failure, and AUTOINCREMENT ids start at 1.
		if (_id > 0)
		{
			// e.g. id 7 gives .../routes/7, which is also what is notified.
			Uri rowUri = ContentUris.withAppendedId(mContentUri, _id);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + _uri);
	}

	/**
	 * Inserts all rows in one transaction; the first failed row rolls back every row.
	 */
	@Override
	public int bulkInsert(Uri _uri, ContentValues[] valuesArray)
	{
		int count = 0;
		mDb.beginTransaction();
		try
		{
			for (ContentValues values : valuesArray)
			{
				if (mDb.insert(mTable, "nullhack", values) > 0)
					count++;
				else
					throw new SQLException("Failed to insert row into " + _uri);
			}
			mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
		// Reached only after a commit; a failed row throws out of the finally block before this
		// notify.
		getContext().getContentResolver().notifyChange(_uri, null);
		// On success this equals the number of rows given.
		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		switch (uriMatcher.match(uri))
		{
			case ITEM:
				// The where clause passes through unchanged; a null where deletes every row.
				break;
			case ITEM_ID:
				where = DatabaseUtils.concatenateWhere(KEY_ID + "=?", where);
				whereArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1) }, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		int count = mDb.delete(mTable, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		switch (uriMatcher.match(uri))
		{
			case ITEM:
				// As in delete, the whole table form applies the caller's where as given.
				break;
			case ITEM_ID:
				where = DatabaseUtils.concatenateWhere(KEY_ID + "=?", where);
				whereArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1) }, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = mDb.update(mTable, values, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db)
		{
			// _id comes first, then the subclass's column list as given.
			_db.execSQL("create table " + mTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + mColumns + "); ");
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion)
		{
			Log.w(mTag, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Drops the old table and rebuilds it with the current columns.
			_db.execSQL("DROP TABLE IF EXISTS " + mTable);
			onCreate(_db);
		}
	}
}
