/*
 * Shows one place's media groups in a grid, loaded from PlacesContentProvider by the place id that
 * newInstance stores. onActivityCreated starts the loader. onLoadFinished either points the grid's
 * empty view at the locked view, or parses the media_items JSON into Media groups for a
 * MediaGridAdapter. Tapping a cell passes that cell's Media[] group to the host activity, if it
 * implements OnMediaGroupSelectedListener. onLoaderReset detaches the adapter and click listener.
 */
package com.elrinor.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.elrinor.Media;
import com.elrinor.adapters.MediaGridAdapter;
import com.elrinor.interfaces.OnMediaGroupSelectedListener;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;

public class GridFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private GridView grid;
	/**
	 * Left null when the host activity does not implement the interface, in which case grid taps
	 * do nothing.
	 */
	private OnMediaGroupSelectedListener mOnMediaGroupSelectedListener;
	
	private View root;
	
	public static Fragment newInstance(String placeId) {
		Fragment f = new GridFragment();
		Bundle args = new Bundle();
		args.putString("com.elrinor.ivn.intent.EXTRA_PLACE_ID", placeId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mOnMediaGroupSelectedListener = (OnMediaGroupSelectedListener) activity;
		} catch (ClassCastException e) {
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_grid, null);
		grid = (GridView) root.findViewById(R.id.grid);
		// The grid shows this view while it has no adapter or no items.
		grid.setEmptyView(root.findViewById(android.R.id.empty));
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 with the arguments, so onCreateLoader receives the place id.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		// Without arguments no loader is built and null is returned.
		if (args != null) {
			String placeId = args.getString("com.elrinor.ivn.intent.EXTRA_PLACE_ID");
			String[] projection = new String[] {
					"_id",
					"place_id",
					"media_items",
					"is_locked"
				};
			String selection = "place_id = ?";
			String[] selectionArgs = new String[] { String.valueOf(placeId) };
			loader = new CursorLoader(
					getActivity(),
					PlacesContentProvider.CONTENT_URI,
					projection,
					selection,
					selectionArgs,
					null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Overwritten from the row when one exists.
		boolean locked = true;
		if (data.moveToFirst()) {
			locked = data.getInt(data.getColumnIndex("is_locked")) == 1;
			if (locked) {
				// The grid has no adapter here, so the swapped-in locked view is what appears.
				grid.setEmptyView(root.findViewById(R.id.locked));
			} else {
				String json = 
					data.getString(data.getColumnIndex("media_items"));
				
				Gson gson = new GsonBuilder()
						.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
						.create();
				// Stays null for null or malformed JSON, and then no adapter is set.
				Media[][] items = null;
				try {
					if (json != null)
						items = gson.fromJson(json, Media[][].class);
				} catch (JsonSyntaxException e) {
					
				}
				
				if (items != null && items.length != 0) {
					MediaGridAdapter adapter = new MediaGridAdapter(getActivity(), items);
					grid.setAdapter(adapter);
					grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							if (mOnMediaGroupSelectedListener != null) {
								// Each cell's item is the whole group of Media for that position,
								// passed unchanged to the activity.
								Media[] group = (Media[]) parent.getItemAtPosition(position);
								mOnMediaGroupSelectedListener.onMediaGroupSelected(group);
							}
						}
					
					});
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaching the adapter and listener keeps the grid from using the released cursor's data.
		grid.setAdapter(null);
		grid.setOnItemClickListener(null);
	}
	
}
