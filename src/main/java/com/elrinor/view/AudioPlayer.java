/*
 * MediaPlayer that is its own prepared, completion, error and click listener, turning button taps
 * into start, pause and stop and showing which buttons apply. Flags track the player state:
 * setDataSource prepares asynchronously and onPrepared marks it ready; stop clears readiness, and
 * the next play prepares again and starts from onPrepared. While playing, a main-thread runnable
 * moves the progress bar every 500 ms.
 */
package com.elrinor.view;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.io.IOException;

/**
 * A MediaPlayer that drives play, pause and stop buttons and a progress bar. After stop the next
 * play prepares the source again and starts once it is ready.
 */
public class AudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {
	private static final String TAG = "AudioPlayer";
	private static final int PROGRESS_INTERVAL = 500;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ImageButton mPlay, mPause, mStop;
	private ProgressBar mProgress;
	/**
	 * mStopped marks a stop that the next play may undo by preparing again; mStartWhenPrepared
	 * carries that play over to onPrepared.
	 */
	private boolean mPrepared, mPlaying, mStopped, mStartWhenPrepared, mReleased;

	/**
	 * Reschedules itself only while playing, so pause, stop, completion and release end the loop
	 * by clearing mPlaying or removing it.
	 */
	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (!mPlaying || mProgress == null)
				return;
			mProgress.setMax(getDuration());
			mProgress.setProgress(getCurrentPosition());
			mHandler.postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	/**
	 * Registers this object for its own callbacks, so onPrepared, onCompletion and onError run
	 * here.
	 */
	public AudioPlayer() {
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
	}

	public void setMediaControls(ImageButton play, ImageButton pause, ImageButton stop, ProgressBar progress) {
		mPlay = play;
		mPause = pause;
		mStop = stop;
		mProgress = progress;
		mPlay.setOnClickListener(this);
		mPause.setOnClickListener(this);
		mStop.setOnClickListener(this);
		// Starts with only play visible, and enabled only once the source is prepared.
		showStopped();
	}

	/**
	 * Sets the source and prepares it asynchronously; failures are logged, not thrown.
	 */
	@Override
	public void setDataSource(String path) {
		try {
			super.setDataSource(path);
			// onPrepared runs once preparing finishes; until then play stays disabled.
			prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			Log.w(TAG, "Cannot play " + path, e);
		}
	}

	@Override
	public void start() {
		if (mReleased)
			return;
		if (!mPrepared) {
			// Play is ignored until prepared, except after stop, where it prepares again.
			if (mStopped) {
				mStopped = false;
				mStartWhenPrepared = true;
				prepareAsync();
				// mPrepared and mStopped are both false now, so this shows play disabled until
				// onPrepared starts playback.
				showStopped();
			}
			return;
		}
		super.start();
		mPlaying = true;
		showControls(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
		// Removing first keeps a single updater loop when start is called while already playing.
		mHandler.removeCallbacks(mProgressUpdater);
		mHandler.post(mProgressUpdater);
	}

	@Override
	public void pause() {
		if (mReleased || !mPlaying)
			return;
		super.pause();
		mPlaying = false;
		mHandler.removeCallbacks(mProgressUpdater);
		showControls(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);
	}

	@Override
	public void stop() {
		// Only a prepared player can be stopped.
		if (mReleased || !mPrepared)
			return;
		super.stop();
		mPrepared = false;
		mPlaying = false;
		mStopped = true;
		mHandler.removeCallbacks(mProgressUpdater);
		showStopped();
	}

	@Override
	public void release() {
		if (mReleased)
			return;
		mReleased = true;
		mPrepared = false;
		mPlaying = false;
		mHandler.removeCallbacks(mProgressUpdater);
		super.release();
		// mPlay is null when setMediaControls was never called; the play button itself stays
		// visible.
		if (mPlay != null) {
			mPause.setVisibility(View.GONE);
			mStop.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isPlaying() {
		// A released MediaPlayer throws on isPlaying, so the flag is checked first.
		return !mReleased && super.isPlaying();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		if (mStartWhenPrepared) {
			mStartWhenPrepared = false;
			start();
		} else
			showStopped();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// mPrepared stays true, so play starts the finished source again without preparing it.
		mPlaying = false;
		mHandler.removeCallbacks(mProgressUpdater);
		showStopped();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "Playback error " + what + "/" + extra);
		// Neither prepared nor stopped, the play button is shown disabled, so only setDataSource
		// can restart playback.
		mPrepared = false;
		onCompletion(mp);
		// true marks the error handled, so the MediaPlayer does not also call the completion
		// listener itself.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == mPlay)
			start();
		else if (v == mPause)
			pause();
		else if (v == mStop)
			stop();
	}

	private void showStopped() {
		showControls(View.VISIBLE, View.GONE, View.GONE, View.GONE);
	}

	private void showControls(int play, int pause, int stop, int progress) {
		if (mPlay == null || mReleased)
			return;
		mPlay.setVisibility(play);
		// e.g. after stop, mStopped is true, so play stays enabled to prepare again.
		mPlay.setEnabled(mPrepared || mStopped);
		mPause.setVisibility(pause);
		mStop.setVisibility(stop);
		mProgress.setVisibility(progress);
	}
}
