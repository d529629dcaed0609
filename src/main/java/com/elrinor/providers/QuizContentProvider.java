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
 * Content provider over a single SQLite table of quiz answers. The "quiz" path addresses the whole
 * table, and "quiz/<id>" addresses one row by _id.
 */
public class QuizContentProvider extends ContentProvider
{
	private static final String AUTHORITY = "com.elrinor.ivn.provider.quiz";
	private static final String OBJECTS = "quiz";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + OBJECTS);
	private static final String DATABASE_NAME = "quiz.db";
	private static final String DATABASE_TABLE = "quiz_table";
	private static final int DATABASE_VERSION = 1;
	private static final int ITEM = 1;
	private static final int ITEM_ID = 2;
	private static final String TAG = "QuizContentProvider";
	private static final String KEY_ID = "_id";
	private static final UriMatcher uriMatcher;
	private SQLiteDatabase mDb;

	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, OBJECTS, ITEM);
		uriMatcher.addURI(AUTHORITY, OBJECTS + "/*", ITEM_ID);
	}

	@Override
	public boolean onCreate()
	{
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		try
		{
			mDb = dbHelper.getWritableDatabase();
		}
		catch (SQLiteException ex)
		{
			mDb = null;
			Log.d(TAG, "Database Opening exception");
		}
		return mDb != null;
	}

	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case ITEM:
				return "vnd.android.cursor.dir/vnd.com.elrinor.ivn." + OBJECTS + ".dir";
			case ITEM_ID:
				return "vnd.android.cursor.item/vnd.com.elrinor.ivn." + OBJECTS + ".item";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort)
	{
		if (uriMatcher.match(uri) == ITEM_ID)
		{
			selection = DatabaseUtils.concatenateWhere(KEY_ID + "=?", selection);
			selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1) }, selectionArgs);
		}
		String orderBy = TextUtils.isEmpty(sort) ? KEY_ID + " ASC" : sort;
		Cursor c = mDb.query(DATABASE_TABLE, projection, selection, selectionArgs, null, null, orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues)
	{
		long _id = mDb.insert(DATABASE_TABLE, "nullhack", _initialValues);
		if (_id > 0)
		{
			Uri _uri_ = ContentUris.withAppendedId(CONTENT_URI, _id);
			getContext().getContentResolver().notifyChange(_uri_, null);
			return _uri_;
		}
		throw new SQLException("Failed to insert row into " + _uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		switch (uriMatcher.match(uri))
		{
			case ITEM:
				break;
			case ITEM_ID:
				where = DatabaseUtils.concatenateWhere(KEY_ID + "=?", where);
				whereArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1) }, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		int count = mDb.delete(DATABASE_TABLE, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		switch (uriMatcher.match(uri))
		{
			case ITEM:
				break;
			case ITEM_ID:
				where = DatabaseUtils.concatenateWhere(KEY_ID + "=?", where);
				whereArgs = DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1) }, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = mDb.update(DATABASE_TABLE, values, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "quiz_id TEXT, "
			+ "question_id TEXT, "
			+ "is_answered BOOLEAN, "
			+ "answer_id TEXT); ";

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
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(_db);
		}
	}
}
