/*
 * Shows one place's media groups full screen in a Gallery, read as JSON from that place's
 * media_items column and opened at EXTRA_SELECTION, 0 when the extra is absent.
 */
package com.elrinor.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Gallery;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.elrinor.Media;
import com.elrinor.adapters.GalleryMediaAdapter;
import com.elrinor.providers.PlacesContentProvider;

/**
 * Full-screen gallery of one place's media groups, opened on the tapped group.
 */
public class GalleryActivity extends SherlockFragmentActivity {

	private GalleryMediaAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();

		final String placeId = getIntent().getStringExtra("com.elrinor.ivn.intent.EXTRA_PLACE_ID");
		Media[][] items = null;
		final Cursor c = getContentResolver().query(PlacesContentProvider.CONTENT_URI,
				new String[] { "media_items" }, "place_id = ?", new String[] { String.valueOf(placeId) }, null);
		// A missing row or a null column leaves items null, as does malformed JSON below; each
		// case ends in an empty gallery.
		if (c.moveToFirst() && c.getString(0) != null) {
			// Fields map as lower case with underscores; type and source are already lower case,
			// so those JSON keys match as they are.
			final Gson gson = new GsonBuilder()
					.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
					.create();
			try {
				items = gson.fromJson(c.getString(0), Media[][].class);
			} catch (JsonSyntaxException e) {
			}
		}
		c.close();

		final Gallery gallery = new Gallery(this);
		// The outer array is the list of groups and each inner array one group of Media, e.g.
		// [[{"type":"image","source":"a"}]] is one group holding one item.
		mAdapter = new GalleryMediaAdapter(this, (items != null) ? items : new Media[0][], true);
		gallery.setAdapter(mAdapter);
		gallery.setSelection(getIntent().getIntExtra("com.elrinor.ivn.intent.EXTRA_SELECTION", 0));
		setContentView(gallery);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdapter.clearAdapter();
	}
}
