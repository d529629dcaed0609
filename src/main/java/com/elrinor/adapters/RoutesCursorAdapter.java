/*
 * Lists routes from a cursor, one inflated row per route showing its name in the app font.
 * getRouteId maps a list position to that row's route_id and returns null when the cursor cannot
 * move there.
 */
package com.elrinor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrinor.Constants;
import com.elrinor.ivn.R;

import java.text.DecimalFormat;

public class RoutesCursorAdapter extends CursorAdapter {
	private LayoutInflater inflater;

	public RoutesCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing parent with attachToRoot false lets the row take its layout parameters from the
		// list without being added to it.
		return inflater.inflate(R.layout.list_item_route, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setTypeface(Constants.APP_FONT);
		text.setText(cursor.getString(cursor.getColumnIndex("name")));
	}

	public String getRouteId(int position) {
		String id = null;
		Cursor cursor = getCursor();
		if (cursor.moveToPosition(position)) {
			id = cursor.getString(cursor.getColumnIndex("route_id"));
		}
		return id;
	}

	@SuppressWarnings("unused")
	private String getFormattedDistance(int distance) {
		String formatted = distance + " m";
		if (distance <= 500) {
			formatted = distance + " m";
		} else if (distance > 500 && distance <= 10000) {
			DecimalFormat f = new DecimalFormat("0.##");
			formatted = f.format(distance / 1000d) + " km";
		} else if (distance > 10000 && distance < 100000) {
			DecimalFormat f = new DecimalFormat("0.#");
			formatted = f.format(distance / 1000d) + " km";
		} else {
			formatted = (distance / 1000) + " km";
		}
		return formatted;
	}
}
