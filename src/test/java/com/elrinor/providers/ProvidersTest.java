/*
 * Runs the same insert, bulk insert, query, update and delete sequence against the routes and
 * places content providers. It checks MIME types, returned URIs, row counts, sort order and the
 * exact URI each change notifies.
 */
package com.elrinor.providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	/**
	 * JUnit builds a new instance for each test method, so the resolver and the change list start
	 * fresh every time.
	 */
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	private final List<Uri> mChanged = new ArrayList<>();

	@Test
	public void routes() {
		check(RoutesContentProvider.CONTENT_URI, "routes", "route_id");
	}

	@Test
	public void places() {
		check(PlacesContentProvider.CONTENT_URI, "places", "place_id");
	}

	/** As the callers use it: rows keyed by one text column, observers on the content URI. The quiz
	 * provider shares the routes provider's code. */
	private void check(Uri uri, String name, String col) {
		// Registered with descendants, so item URIs are caught too; with a null Handler, onChange
		// runs on the notifying thread, so changed() can check the list right after each call.
		mResolver.registerContentObserver(uri, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean self, Uri changed) {
				mChanged.add(changed);
			}
		});
		final Uri item = ContentUris.withAppendedId(uri, 1);
		assertEquals("vnd.android.cursor.dir/vnd.com.elrinor.ivn." + name + ".dir", mResolver.getType(uri));
		assertEquals("vnd.android.cursor.item/vnd.com.elrinor.ivn." + name + ".item", mResolver.getType(item));

		// A single insert into the empty table returns and notifies the item URI with id 1, while
		// the bulk insert of two rows notifies the directory URI exactly once.
		assertEquals(item, mResolver.insert(uri, row(col, "a")));
		changed(item);
		assertEquals(2, mResolver.bulkInsert(uri, new ContentValues[] { row(col, "b"), row(col, "c") }));
		changed(uri);
		// Without a sort the rows come back in insertion order, "abc"; the sort argument is passed
		// through, so DESC gives "cba".
		assertEquals("abc", values(uri, col, null));
		assertEquals("cba", values(uri, col, col + " DESC"));

		// b becomes d and c is deleted, leaving "ad"; each of these writes notifies the directory
		// URI once.
		assertEquals(1, mResolver.update(uri, row(col, "d"), col + " = ?", new String[] { "b" }));
		changed(uri);
		assertEquals(1, mResolver.delete(uri, col + " = ?", new String[] { "c" }));
		changed(uri);
		assertEquals("ad", values(uri, col, null));
	}

	/**
	 * Exactly one pending notification is required, so a missing or duplicate notify fails the
	 * test.
	 */
	private void changed(Uri uri) {
		assertEquals(1, mChanged.size());
		assertEquals(uri, mChanged.remove(0));
	}

	private static ContentValues row(String col, String value) {
		final ContentValues v = new ContentValues();
		v.put(col, value);
		return v;
	}

	private String values(Uri uri, String col, String sort) {
		final StringBuilder s = new StringBuilder();
		final Cursor c = mResolver.query(uri, new String[] { col }, null, null, sort);
		while (c.moveToNext()) s.append(c.getString(0));
		c.close();
		return s.toString();
	}
}
