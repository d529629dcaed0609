/*
 * Plays one video full screen from a path given in the launching intent. It finishes with a toast
 * when the path is missing or the player reports an error, and finishes silently when playback
 * completes. onCreate restores the saved position and play state, then initVideo attaches the
 * controller and listeners and sets the path, and onPrepared starts playback. onPause records
 * whether the video was playing and pauses it, onSaveInstanceState stores the current position,
 * and onResume uses both to restart and seek.
 */
package com.elrinor.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elrinor.ivn.R;

public class VideoActivity extends SherlockFragmentActivity implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private static final String TAG = "VideoActivity";
	private String title;
	private String path;
	private VideoView video;
	private MediaController controller;
	/**
	 * A value of -1 means no saved position, so onResume seeks only once after a position has been
	 * restored from saved state.
	 */
	private int position = -1;
	/**
	 * Starts true so the first onResume after launch calls start; after a restore it takes the
	 * saved flag, which defaults to false when the key is absent.
	 */
	private boolean wasPlaying = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		video = (VideoView) findViewById(R.id.video_view);
		path = getIntent().getStringExtra("com.elrinor.ivn.intent.EXTRA_URL");
		// Returning right after finish keeps initVideo from running with an empty path.
		if (path == null || path.length() == 0) {
			Toast.makeText(VideoActivity.this, getString(R.string.toast_video_error), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		title = getIntent().getStringExtra("com.elrinor.ivn.intent.EXTRA_TITLE");
		if (title != null) {
			setTitle(title);
			getSupportActionBar().setTitle(title);
		}
		if (savedInstanceState != null) {
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			// For example, a rotation at 42000 ms stores 42000 here, and the following onResume
			// seeks to it once.
			position = savedInstanceState.getInt("com.elrinor.ivn.intent.EXTRA_VIDEO_POSITION", -1);
			wasPlaying = savedInstanceState.getBoolean("com.elrinor.ivn.intent.EXTRA_VIDEO_IS_PLAYING", false);
		}
		initVideo();
	}

	/**
	 * Listeners are set before setVideoPath so they are in place before loading begins.
	 */
	void initVideo() {
		controller = new MediaController(this);
		controller.setAnchorView(video);
		controller.setMediaPlayer(video);
		controller.bringToFront();
		controller.setEnabled(true);
		video.setMediaController(controller);
		video.setOnErrorListener(this);
		video.setOnCompletionListener(this);
		video.setOnPreparedListener(this);
		video.setVideoPath(path);
		video.requestFocus();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.elrinor.ivn.intent.EXTRA_VIDEO_POSITION", video.getCurrentPosition());
		outState.putBoolean("com.elrinor.ivn.intent.EXTRA_VIDEO_IS_PLAYING", wasPlaying);
	}

	@Override
	public void onLowMemory() {
		Toast.makeText(VideoActivity.this, getString(R.string.toast_video_error), Toast.LENGTH_LONG).show();
		if (video != null) video.stopPlayback();
		super.onLowMemory();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wasPlaying) video.start();
		// Seeks after start only when a restored position exists, then clears it so later resumes
		// keep the player's own position.
		if (position != -1) video.seekTo(position);
		position = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Kept before pausing, so the saved state and the next resume see the play state.
		wasPlaying = video.isPlaying();
		if (wasPlaying) video.pause();
	}

	@Override
	protected void onDestroy() {
		if (video != null) video.stopPlayback();
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (video.isPlaying()) video.stopPlayback();
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(VideoActivity.this, getString(R.string.toast_video_error), Toast.LENGTH_LONG).show();
		finish();
		// Returning true marks the error as handled, so the VideoView skips its own error dialog.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The 10000 ms argument keeps the controls visible for ten seconds after playback starts.
		if (controller != null) {
			video.start();
			controller.show(10000);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
