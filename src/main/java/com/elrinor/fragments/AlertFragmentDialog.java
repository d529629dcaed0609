/*
 * Plays one video inside a dialog and carries its playback state across pause, resume and
 * recreation. newInstance stores the title and video path as arguments. onCreate reads them back,
 * clears the app's notifications and restores any saved position and playing flag. onCreateDialog
 * builds the VideoView and MediaController that every later callback works on, so it has to run
 * before onResume, onPause or onSaveInstanceState. onPause records whether the video was playing,
 * onSaveInstanceState stores the live position, and onResume replays both; completion or an error
 * closes the dialog.
 */
package com.elrinor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.elrinor.ivn.R;

public class AlertFragmentDialog extends DialogFragment implements
			MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private static final String TAG = AlertFragmentDialog.class.getSimpleName();
	
	private String title;
	private String path;
	
	private VideoView video;
	private MediaController controller;
	
	/**
	 * -1 means no saved position, so onResume skips the seek.
	 */
	private int position = -1;
	/**
	 * Starts true so the first resume begins playback; a restored state without this key yields
	 * false instead.
	 */
	private boolean wasPlaying = true;
	
	public static AlertFragmentDialog newInstance(String title, String url) {
		AlertFragmentDialog dialog = new AlertFragmentDialog();
		Bundle args = new Bundle();
		args.putString("com.elrinor.ivn.intent.EXTRA_TITLE", title);
		args.putString("com.elrinor.ivn.intent.EXTRA_URL", url);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationManager notificationManager = (NotificationManager) 
			getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only one tied to this
		// video.
		notificationManager.cancelAll();
		
		title = getArguments().getString("com.elrinor.ivn.intent.EXTRA_TITLE");
		path = getArguments().getString("com.elrinor.ivn.intent.EXTRA_URL");
		
		// Only present after recreation; a fresh dialog keeps the defaults of -1 and true.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("com.elrinor.ivn.intent.EXTRA_VIDEO_POSITION", -1);
			wasPlaying = savedInstanceState.getBoolean("com.elrinor.ivn.intent.EXTRA_VIDEO_IS_PLAYING", false);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
      	video = new VideoView(getActivity());
      	controller = new MediaController(getActivity());
      	controller.setAnchorView(video);
      	controller.setMediaPlayer(video);
		controller.bringToFront();
		controller.setEnabled(true);

      	video.setMediaController(controller);
      	video.setVideoPath(path);
      	video.requestFocus();
      	video.setOnErrorListener(this);
      	video.setOnCompletionListener(this);
      	video.setOnPreparedListener(this);

		builder.setTitle(title);
		builder.setView(video);

        builder.setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
        	
        });
        
        return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the player's current position rather than the field, so time played since the last
		// restore is kept.
		outState.putInt("com.elrinor.ivn.intent.EXTRA_VIDEO_POSITION", video.getCurrentPosition());
		outState.putBoolean("com.elrinor.ivn.intent.EXTRA_VIDEO_IS_PLAYING", wasPlaying);
	}

	@Override
    public void onLowMemory() {
        Toast.makeText(getActivity(), getResources().getString(R.string.toast_error), Toast.LENGTH_LONG).show();
        if (video != null) {
        	video.stopPlayback();
        }
        super.onLowMemory();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Start runs before the seek: a saved position of 30000 ms with wasPlaying true starts
		// playback and jumps to 30 s, while wasPlaying false only seeks and the video stays
		// paused.
		if (wasPlaying)
			video.start();
		if (position != -1)
			video.seekTo(position);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Kept before pausing, so the saved state sees whether the video was playing.
		wasPlaying = video.isPlaying();
		if (wasPlaying) {
			video.pause();
		}
	}

	@Override
	public void onDestroy() {
		if (video != null) {
			video.stopPlayback();
		}
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Playback may already have stopped at completion, so stopPlayback runs only while the
		// view still reports playing.
		if (video.isPlaying())
			video.stopPlayback();
		dismiss();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The error code what is formatted into the toast_error string.
		Toast.makeText(getActivity(), String.format(getString(R.string.toast_error), what), Toast.LENGTH_LONG).show();
		dismiss();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and dismiss a second time.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (controller != null) {
			video.start();
			// Keeps the controls on screen for 60000 ms, one minute, after playback starts.
			controller.show(60000);
		}
	}
}
