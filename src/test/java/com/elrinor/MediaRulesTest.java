/*
 * Tests three media pieces apart from any screen. ImageLoader shows a progress image, then either
 * the bitmap or the error image, and shares one cached bitmap per URL until clearCache.
 * MediaGridAdapter clears a recycled cell's picture when the new item is not an image. AudioPlayer
 * enables and shows its buttons as the player moves through prepare, play, stop and completion.
 * The media URLs point at the content server Host starts.
 */
package com.elrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elrinor.adapters.MediaGridAdapter;
import com.elrinor.ivn.R;
import com.elrinor.utils.ImageLoader;
import com.elrinor.view.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
	private static final String MEDIA = "http://localhost:8080/media/";
	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * The drawable's source resource id; a decoded bitmap has none and gives −1.
	 */
	private static int res(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void imageLoaderCachesAndFallsBackToTheErrorImage() throws Exception {
		Host.startServer();
		final ImageLoader loader = new ImageLoader(mContext);
		final ImageView bad = new ImageView(mContext), first = new ImageView(mContext), second = new ImageView(mContext);
		loader.displayImage(MEDIA + "none.png", bad, R.drawable.img_error);
		// The progress image shows at once, before the background load finishes.
		assertEquals(R.drawable.img_progress, res(bad));
		Host.waitFor(() -> res(bad) == R.drawable.img_error);
		loader.displayImage(MEDIA + "img1.png", first, R.drawable.img_error);
		Host.waitFor(() -> res(first) == -1);
		loader.displayImage(MEDIA + "img1.png", second, R.drawable.img_error);
		// The second view gets the very same Bitmap object, showing it came from the cache and not
		// from a second download.
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) second.getDrawable()).getBitmap());
		loader.clearCache();
		loader.displayImage(MEDIA + "img1.png", second, R.drawable.img_error);
		// After clearCache the same URL shows the progress image again because it must be fetched
		// anew.
		assertEquals(R.drawable.img_progress, res(second));
	}

	@Test
	public void gridCellWithoutImageDropsTheRecycledPicture() {
		final Media image = new Media(), text = new Media();
		image.type = "image";
		image.source = MEDIA + "img1.png";
		text.type = "text";
		text.source = "Caption";
		final MediaGridAdapter grid = new MediaGridAdapter(mContext, new Media[][] { { image }, { text } });
		// The cell built for the image item is passed back as the recycled view for the text item.
		final View cell = grid.getView(0, null, null);
		grid.getView(1, cell, null);
		assertNull(((ImageView) cell.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void audioPlayerControlStates() {
		// Tells the shadow media player this URL lasts 1000 ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "audio1.wav"), new MediaInfo(1000, 0));
		final ImageButton play = new ImageButton(mContext), pause = new ImageButton(mContext), stop = new ImageButton(mContext);
		final AudioPlayer player = new AudioPlayer();
		player.setMediaControls(play, pause, stop, new ProgressBar(mContext));
		player.setDataSource(MEDIA + "audio1.wav");
		// Play stays disabled until preparation, which runs on the main looper, completes.
		assertFalse(play.isEnabled());
		play.performClick();
		assertEquals(View.GONE, pause.getVisibility());
		Host.idle();
		// A click before preparation starts nothing; only after idle() does play become usable.
		assertFalse(player.isPlaying());
		assertTrue(play.isEnabled());
		play.performClick();
		stop.performClick();
		// Play, stop, then play again: playback resumes only after the main looper runs the new
		// preparation.
		play.performClick();
		assertFalse(player.isPlaying());
		Host.idle();
		assertTrue(player.isPlaying());
		// Running two seconds past the one-second length completes the track, which resets the
		// controls to play shown and stop hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, stop.getVisibility());
		// A URL with no registered media info must not throw when set.
		new AudioPlayer().setDataSource(MEDIA + "none.wav");
	}
}
