/*
 * Binds cursor rows to gallery items that show a pin label, a lock icon and lines connecting to
 * neighbouring items. Each row reads is_locked and pin. getPlaceId and getPlaceName read place_id
 * and name at a given position. All items share one width set in the constructor.
 */
package com.elrinor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrinor.Constants;
import com.elrinor.ivn.R;

@SuppressWarnings("deprecation")
public class NavigationCursorAdapter extends CursorAdapter {
	private Gallery.LayoutParams params;

	public NavigationCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		// The width is a quarter of the display width times the display scale, so 800 and 1.5 give
		// 300 px.
		params = new Gallery.LayoutParams((int) (Constants.DISPLAY_WIDTH * Constants.DISPLAY_SCALE / 4f), Gallery.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.gallery_item_navigation, null);
		view.setLayoutParams(params);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView pin = (TextView) view.findViewById(R.id.pin);
		ImageView lineLeft = (ImageView) view.findViewById(R.id.line_left);
		ImageView lineRight = (ImageView) view.findViewById(R.id.line_right);
		ImageView locked = (ImageView) view.findViewById(R.id.locked);
		// Only the value 1 counts as locked, and a locked row shows the lock icon with a blank
		// pin.
		boolean isLocked = cursor.getInt(cursor.getColumnIndex("is_locked")) == 1;
		if (isLocked) {
			pin.setText("");
			locked.setVisibility(View.VISIBLE);
		} else {
			String text = cursor.getString(cursor.getColumnIndex("pin"));
			// Null, empty and the text "null" all show as a blank pin.
			if (text == null || text.length() == 0 || text.equalsIgnoreCase("null")) text = "";
			pin.setText(text);
			locked.setVisibility(View.GONE);
		}
		// INVISIBLE keeps each line's space so items stay aligned. The left line is hidden on the
		// first row and the right line on the last.
		lineLeft.setVisibility((cursor.isFirst()) ? View.INVISIBLE : View.VISIBLE);
		lineRight.setVisibility((cursor.isLast()) ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Moves the adapter's cursor to the given position, so the cursor's position changes. An
	 * out-of-range position returns null.
	 */
	public String getPlaceId(int position) {
		String placeId = null;
		Cursor cursor = getCursor();
		if (cursor.moveToPosition(position)) {
			placeId = cursor.getString(cursor.getColumnIndex("place_id"));
		}
		return placeId;
	}

	public String getPlaceName(int position) {
		String name = null;
		Cursor cursor = getCursor();
		if (cursor.moveToPosition(position)) {
			name = cursor.getString(cursor.getColumnIndex("name"));
		}
		return name;
	}
}
