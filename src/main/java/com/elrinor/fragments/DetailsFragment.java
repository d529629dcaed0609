/*
 * Shows the media of one place, looked up by place id, in a cover-flow gallery with caption, audio
 * controls and a video button. newInstance stores the id, onAttach starts
 * PlaceDetailsUpdateService with the same arguments, and onActivityCreated starts a loader on
 * PlacesContentProvider for that id. onLoadFinished switches between the empty, locked and content
 * views and parses the media_items JSON into groups of Media that feed the gallery and its dot
 * indicator. Selecting a group fills the caption, replaces the single AudioPlayer held in
 * mMediaPlayer and wires the video button. Clicking a group opens GalleryActivity. The player is
 * released on nothing-selected, loader reset and destroy.
 */
package com.elrinor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.elrinor.Constants;
import com.elrinor.Media;
import com.elrinor.activities.GalleryActivity;
import com.elrinor.activities.VideoActivity;
import com.elrinor.adapters.GalleryMediaAdapter;
import com.elrinor.interfaces.OnPlaceUpdatedListener;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.services.PlaceDetailsUpdateService;
import com.elrinor.view.AudioPlayer;
import com.elrinor.view.CoverFlow;

public class DetailsFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener {
	
	private CoverFlow gallery;
	private TextView caption;
	
	private RadioGroup indicator;
	private ProgressBar progress;
	private ImageButton btnVideo;
	private ImageButton btnPlay,
				 		btnPause,
						btnStop;

	private View root;
	
	/**
	 * At most one AudioPlayer exists at a time; onItemSelected releases the previous one before
	 * creating the next.
	 */
	private AudioPlayer mMediaPlayer;
	/**
	 * Stays null when the host activity does not implement the interface; onLoadFinished checks
	 * for that.
	 */
	private OnPlaceUpdatedListener mOnPlaceUpdatedListener;
	
	public static Fragment newInstance(String placeId) {
		Fragment fragment = new DetailsFragment();
		Bundle args = new Bundle();
		args.putString("com.elrinor.ivn.intent.EXTRA_PLACE_ID", placeId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The service gets the same argument bundle, so it receives the place id under the same
		// key.
		Intent updateIntent = new Intent(getActivity(), PlaceDetailsUpdateService.class)
			.putExtras(getArguments());
		getActivity().startService(updateIntent);
		
		try {
			mOnPlaceUpdatedListener = (OnPlaceUpdatedListener) activity;
		} catch (ClassCastException e) {
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_details, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gallery = (CoverFlow) root.findViewById(R.id.coverflow);
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);
		
		caption = (TextView) root.findViewById(R.id.caption);
		btnVideo = (ImageButton) root.findViewById(R.id.btn_video);
		btnPlay = (ImageButton) root.findViewById(R.id.btn_play);
		btnPause = (ImageButton) root.findViewById(R.id.btn_pause);
		btnStop = (ImageButton) root.findViewById(R.id.btn_stop);
		progress = (ProgressBar) root.findViewById(R.id.progress);
		indicator = (RadioGroup) root.findViewById(R.id.indicator);
		
		// Only the empty view is shown until the loader reports a row.
		root.findViewById(R.id.content).setVisibility(View.GONE);
		root.findViewById(R.id.locked).setVisibility(View.GONE);
		root.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments carry the place id through to onCreateLoader.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only stops sound; the player object is kept until onDestroy or a new selection releases
		// it.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		String audioSource = null,
			   videoSource = null,
			   textSource  = null;
		
		// Works because onLoadFinished gives each dot an id equal to its index; with a single
		// group there are no dots to check.
		indicator.check(position);
		
		// Each gallery item is a Media[] group; if a group has two entries of one type, the later
		// one wins.
		Media[] group = (Media[]) parent.getItemAtPosition(position);
		for (Media m : group) {
			if ("text".equalsIgnoreCase(m.type))
				textSource = m.source;
			else if ("audio".equalsIgnoreCase(m.type))
				audioSource = m.source;
			else if ("video".equalsIgnoreCase(m.type))
				videoSource = m.source;
		}
		
		// An empty source or the literal text "null" in any case counts as no caption; the audio
		// and video checks below use the same rule.
		if (textSource != null && textSource.length() > 0 && !textSource.equalsIgnoreCase("null")) {
			caption.setText(Html.fromHtml(textSource), TextView.BufferType.SPANNABLE);
			caption.setVisibility(View.VISIBLE);
		} else
			caption.setVisibility(View.GONE);
		
		// The previous group's player is released before any new one is made; errors from release
		// are ignored.
		if (mMediaPlayer != null)
			try {
				mMediaPlayer.release();
			} catch (Exception e) { }
		
		if (audioSource != null && audioSource.length() > 0 && !audioSource.equalsIgnoreCase("null")) {
			mMediaPlayer = new AudioPlayer();
			// The player drives the shared play, pause and stop buttons and the progress bar.
			mMediaPlayer.setMediaControls(btnPlay, btnPause, btnStop, progress);
			mMediaPlayer.setDataSource(audioSource);
		} else {
			// Play goes INVISIBLE and keeps its layout space, while the other controls collapse.
			btnPlay.setVisibility(View.INVISIBLE);
			btnPause.setVisibility(View.GONE);
			btnStop.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
		}
			
		if (videoSource != null && videoSource.length() > 0 && !videoSource.equalsIgnoreCase("null")) {
			// Copied into a final local so the anonymous click listener can capture it.
			final String url = videoSource;
			btnVideo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), VideoActivity.class)
						.putExtra("com.elrinor.ivn.intent.EXTRA_URL", url));
				}
				
			});
			btnVideo.setVisibility(View.VISIBLE);
		} else
			btnVideo.setVisibility(View.GONE);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Clears the video action and releases the audio player, so nothing from the last group
		// stays active.
		btnVideo.setOnClickListener(null);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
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
					"name",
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
		// No row for this place id means the empty view is shown.
		if (!data.moveToFirst()) {
			root.findViewById(R.id.content).setVisibility(View.GONE);
			root.findViewById(R.id.locked).setVisibility(View.GONE);
			root.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		} else {
			// is_locked is stored as an integer where 1 means locked; a locked place shows only
			// the locked view.
			boolean locked =
					data.getInt(data.getColumnIndex("is_locked")) == 1;
			if (locked) {
				root.findViewById(R.id.locked).setVisibility(View.VISIBLE);
				root.findViewById(R.id.content).setVisibility(View.GONE);
				root.findViewById(R.id.empty).setVisibility(View.GONE);
			} else {
				// The empty view stays up while the JSON is parsed and is swapped for content only
				// when parsing yields groups.
				root.findViewById(R.id.locked).setVisibility(View.GONE);
				root.findViewById(R.id.content).setVisibility(View.GONE);
				root.findViewById(R.id.empty).setVisibility(View.VISIBLE);
				String json = 
					data.getString(data.getColumnIndex("media_items"));
				
				// The JSON is an array of arrays of Media objects; each inner array becomes one
				// gallery entry and one indicator dot.
				Gson gson = new GsonBuilder()
						.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
						.create();
				Media[][] items = null;
				// Malformed JSON is ignored and leaves items null, which falls through to the
				// blank-content branch.
				try {
					if (json != null)
						items = gson.fromJson(json, Media[][].class);
				} catch (JsonSyntaxException e) {
					
				}
				if (items != null && items.length != 0) {
					GalleryMediaAdapter adapter = new GalleryMediaAdapter(getActivity(), items, false);
				    gallery.setAdapter(adapter);
					gallery.setOnItemClickListener(this);
					
					// A dot size of 12 scaled by display density, truncated by the cast: a scale
					// of 1.5 gives 18 px and 1.33 gives 15 px.
					int dimens = (int) (12 * Constants.DISPLAY_SCALE);
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dimens, dimens);
					// Old dots are cleared first so a reload does not add a second set.
					indicator.clearCheck();
					indicator.removeAllViews();
					// A single group gets no indicator, since one dot carries no position.
					if (items.length > 1) {
						for (int i = 0; i < items.length; i++) {
							RadioButton button = new RadioButton(getActivity());
							button.setLayoutParams(params);
							button.setBackgroundResource(R.drawable.transparent);
							button.setButtonDrawable(R.drawable.dot_drawable);
							button.setClickable(false);
							button.setId(i);
							indicator.addView(button, i);
						}
						// When the gallery has no selection yet, it reports INVALID_POSITION and
						// the first dot is checked instead.
						indicator.check(gallery.getSelectedItemPosition() == AdapterView.INVALID_POSITION ? 0 : gallery.getSelectedItemPosition());
						indicator.setVisibility(View.VISIBLE);
					} else
						indicator.setVisibility(View.GONE);
					
					// The activity learns which place finished loading only after its media parsed
					// into at least one group.
					if (mOnPlaceUpdatedListener != null)
						mOnPlaceUpdatedListener.onPlaceUpdated(
								data.getString(data.getColumnIndex("place_id")));
					
					root.findViewById(R.id.empty).setVisibility(View.GONE);
					root.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							R.anim.fade_in));
					root.findViewById(R.id.content).setVisibility(View.VISIBLE);
				} else {
					// A row with no usable media shows neither content nor the empty view, leaving
					// the area blank but sized.
					root.findViewById(R.id.content).setVisibility(View.INVISIBLE);
					root.findViewById(R.id.empty).setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Fades out and drops the adapter, player and dots, since the cursor behind them is no
		// longer valid.
		root.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_out));
		root.findViewById(R.id.content).setVisibility(View.INVISIBLE);
		root.findViewById(R.id.empty).setVisibility(View.GONE);
		gallery.setAdapter(null);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		indicator.removeAllViews();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// GalleryActivity receives the clicked group's index plus the place id from this
		// fragment's arguments.
		Intent it = new Intent(getActivity(), GalleryActivity.class);
		it.putExtra("com.elrinor.ivn.intent.EXTRA_SELECTION", position);
		it.putExtras(getArguments());
		getActivity().startActivity(it);
	}
}
