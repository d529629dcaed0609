/*
 * Shows the places of one route in a swipeable gallery and tells the hosting activity which place
 * is selected. The arguments carry the route id and a starting position, and onActivityCreated
 * starts the loader. onLoadFinished swaps the cursor into the adapter and reapplies the stored
 * position, and onItemSelected reports each new position. setSelection lets other code move the
 * gallery to a given place id.
 */
package com.elrinor.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.elrinor.adapters.NavigationCursorAdapter;
import com.elrinor.interfaces.OnPlaceSelectedListener;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.view.NavigationGallery;

public class NavigationFragment extends SherlockFragment implements 
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {
	
	private NavigationCursorAdapter adapter;
	/**
	 * Position shown after a load. It is 0 unless the arguments hold a selection, and each
	 * successful selection updates it, so a reload keeps the current item.
	 */
	private int selectedPosition;
	private NavigationGallery navigator;
	private TextView label;
	private OnPlaceSelectedListener mOnPlaceSelectedListener;

	public static NavigationFragment newInstance(Bundle args) {
		NavigationFragment f = new NavigationFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts with no cursor; rows arrive through swapCursor when the load finishes.
		adapter = new NavigationCursorAdapter(this.getActivity(), null, 0);
		if (getArguments() != null)
			if (getArguments().containsKey("com.elrinor.ivn.intent.EXTRA_SELECTION"))
				selectedPosition = getArguments().getInt("com.elrinor.ivn.intent.EXTRA_SELECTION");
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View layout = inflater.inflate(R.layout.fragment_navigation, null); 
		label = (TextView) layout.findViewById(R.id.label);
		label.setVisibility(View.GONE);
		navigator = (NavigationGallery) layout.findViewById(R.id.navigator);
		// The gallery reports a selection only once a fling settles, not for each item passed on
		// the way.
		navigator.setCallbackDuringFling(false);
		navigator.setAdapter(adapter);
		navigator.setOnItemSelectedListener(this);
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null)
			getLoaderManager().initLoader(0, getArguments(), this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	mOnPlaceSelectedListener = (OnPlaceSelectedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnPlaceSelectedListener");
	    }
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		String routeId = args.getString("com.elrinor.ivn.intent.EXTRA_ROUTE_ID");
		// Without a route id, no loader is created and null is returned.
		if (routeId != null) {
			// Only the columns the adapter and setSelection read are requested. No sort order is
			// given, so rows come in the provider's default order.
			String[] projection = new String[] {"_id", "place_id",
					"name", "pin", "is_locked"};
			// quotes in the id are doubled so it stays a single SQL literal
			String selection = "route_id = '" + routeId.replace("'", "''") + "' AND is_map_point = 1";
			loader = new CursorLoader(this.getActivity(), PlacesContentProvider.CONTENT_URI, projection, selection, null, null);
		}
		return loader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// Reapplied after every load, so a new cursor keeps the previously selected item.
		navigator.setSelection(selectedPosition);
	}

	public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
	}
	
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// An IllegalStateException while reading the row is shown as a toast and leaves
		// selectedPosition unchanged.
		try {
			if (mOnPlaceSelectedListener != null)
				mOnPlaceSelectedListener.onPlaceSelected(this.adapter.getPlaceId(position));
			label.setText(this.adapter.getPlaceName(position));
			selectedPosition = position;
		} catch (IllegalStateException e) {
			Toast.makeText(this.getActivity(), R.string.toast_place_load_error, Toast.LENGTH_SHORT).show();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		label.setText("");
	}
	
	/**
	 * Moves the gallery to the row whose place_id matches. A null id or a missing cursor does
	 * nothing.
	 */
	public void setSelection(String placeId) {
		if (placeId != null) {
			Cursor c = adapter.getCursor();
			if (c != null) {
				try {
					// The cursor is the adapter's own, so its position is put back after the
					// search.
					int savedPosition = c.getPosition();
					if (c.moveToFirst()) {
						int position = 0;
						// Each row's place_id serves as the regular expression the given id must
						// match in full; ids without pattern characters compare as plain equality.
						// With 3 rows and no match, position climbs to 3, the row count.
						while (!placeId.matches(c.getString(c.getColumnIndex("place_id")))) {
							++position;
							if (!c.moveToNext())
								break;
						}
						// An id that is not among the rows leaves the selection as it is.
						if (position < c.getCount()) navigator.setSelection(position);
						c.moveToPosition(savedPosition);
					} else {
						c.moveToPosition(savedPosition);
					}
				} catch (IllegalStateException e) {
					Toast.makeText(this.getActivity(), R.string.toast_place_load_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
