/*
 * Routes table in routes.db, served under the routes path; TableContentProvider puts the _id key
 * before these columns and serves the whole table or one row by _id.
 */
package com.elrinor.providers;

import android.net.Uri;

/**
 * The stored routes, one row per route and user.
 */
public class RoutesContentProvider extends TableContentProvider
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.elrinor.ivn.provider.routes/routes");

	public RoutesContentProvider()
	{
		super(CONTENT_URI, "routes.db", "routes_table", "user_id TEXT, route_id TEXT, name TEXT, description TEXT, "
			+ "lat DOUBLE, lon DOUBLE, distance DOUBLE, timestamp LONG, has_places BOOLEAN");
	}
}
