/*
 * Lists the routes stored in RoutesContentProvider and starts RoutesUpdateService with ROUTES_URL
 * to refresh them. A CursorLoader feeds the list adapter, so rows written through the provider
 * reach the list through its change notifications. PROGRESS_UPDATE broadcasts, received only while
 * resumed, switch the list's empty view between a progress view and a no-routes view; tapping a
 * row opens RouteDetailsActivity for that route.
 */
package com.elrinor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.elrinor.Constants;
import com.elrinor.adapters.RoutesCursorAdapter;
import com.elrinor.ivn.R;
import com.elrinor.providers.RoutesContentProvider;
import com.elrinor.services.RoutesUpdateService;
import com.elrinor.view.EmptyView;
import com.elrinor.view.ProgressView;

/**
 * The launcher: lists the stored routes and refreshes them from the content server.
 */
public class RoutesActivity extends SherlockFragmentActivity implements
	LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private ListView mList;
	private RoutesCursorAdapter mAdapter;
	private EmptyView mEmptyView;
	private ProgressView mProgressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routes);

		mEmptyView = new EmptyView(this, R.string.label_no_routes, R.drawable.img_generic);
		mProgressView = new ProgressView(this, R.string.label_loading, R.drawable.img_progress);
		final ViewGroup frame = (ViewGroup) findViewById(R.id.frame);
		frame.addView(mEmptyView);
		frame.addView(mProgressView);
		// Both views sit in the frame; the list shows only the one set as its empty view, and only
		// while it has no rows, so the progress view starts hidden.
		mProgressView.setVisibility(View.GONE);

		mAdapter = new RoutesCursorAdapter(this, null, 0);
		mList = (ListView) findViewById(R.id.list);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setEmptyView(mEmptyView);

		// Loader 0 queries the whole routes table in _id order; each finished load goes to the
		// adapter in onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
		startService(new Intent(this, RoutesUpdateService.class)
			.putExtra("com.elrinor.ivn.intent.EXTRA_URL", Constants.ROUTES_URL));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, matching the unregister there.
		registerReceiver(progressReceiver, new IntentFilter("com.elrinor.ivn.intent.action.PROGRESS_UPDATE"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(progressReceiver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final String[] projection = { "_id", "route_id", "name" };
		return new CursorLoader(this, RoutesContentProvider.CONTENT_URI, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor leaves closing the old cursor to the loader, which owns it.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor before the loader closes it, so the adapter never reads a closed one.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter maps the row position to that row's route_id.
		startActivity(new Intent(this, RouteDetailsActivity.class)
			.putExtra("com.elrinor.ivn.intent.EXTRA_ROUTE_ID", mAdapter.getRouteId(position)));
	}

	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as not running; e.g. true hides the no-routes view and makes
			// the progress view the list's empty view, false does the reverse.
			final boolean running = intent.getBooleanExtra("com.elrinor.ivn.intent.EXTRA_PROGRESS_STATUS", false);
			// The list shows the empty view it is given only; the other one is hidden here.
			(running ? mEmptyView : mProgressView).setVisibility(View.GONE);
			mList.setEmptyView(running ? mProgressView : mEmptyView);
		}
	};
}
