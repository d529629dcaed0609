/*
 * Drives the route details screen through the real launcher path and checks each place page. It
 * covers the cover gallery and its dots, the caption, the audio and video buttons, the locked
 * state and the reload after a stored change. It also checks the map, gallery and video screens
 * opened from the details, back-press confirmation, and how media JSON is parsed. open() builds
 * the activity twice so the details the first build fetched are shown without a reload. page()
 * finds a page by its left edge. setPlace writes to the places provider to trigger reloads.
 */
package com.elrinor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.elrinor.Host;
import com.elrinor.ivn.R;
import com.elrinor.providers.PlacesContentProvider;
import com.elrinor.services.FakeNotificationService;
import com.elrinor.view.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RouteDetailsActivityTest {
	/**
	 * Prefix shared by the app's intent extras.
	 */
	private static final String X = "com.elrinor.ivn.intent.";
	private static final String AUDIO = "http://localhost:8080/media/audio1.wav";
	/**
	 * Held across open() calls so the previous activity can be destroyed before the next one is
	 * built.
	 */
	private ActivityController<RouteDetailsActivity> mDetails;
	private ViewPager mPager;

	/** Launcher, sync, then the tapped route's details as the launcher opens them. */
	private RouteDetailsActivity open(int row, String placeId) throws Exception {
		// The intent the launcher sends to start the details, reused so the route extras match the
		// real path.
		final Intent intent = Host.openRoute(row);
		if (placeId != null) intent.putExtra(X + "EXTRA_PLACE_ID", placeId);
		// The first visit fetches the details; the second shows them with no reload racing the test.
		for (int visit = 0; visit < 2; visit++) {
			// Each visit tears the earlier instance down through pause, stop and destroy so its
			// loaders and players are released.
			if (mDetails != null) mDetails.pause().stop().destroy();
			mDetails = Robolectric.buildActivity(RouteDetailsActivity.class, intent).setup();
			mPager = (ViewPager) mDetails.get().findViewById(R.id.pager);
			Host.waitFor(() -> mPager.getAdapter() != null);
			// Runs the details sync the activity started but skips FakeNotificationService, which
			// would otherwise be started and kept.
			Host.runServices(FakeNotificationService.class);
		}
		return mDetails.get();
	}

	/** The page at this position once it is locked or its covers are laid out. */
	private View page(int position) throws Exception {
		// One-slot array so the lambda can hand the found view back out.
		final View[] found = new View[1];
		Host.waitFor(() -> {
			for (int i = 0; i < mPager.getChildCount(); i++)
				if (mPager.getChildAt(i).getLeft() == position * mPager.getWidth()) found[0] = mPager.getChildAt(i);
			// A locked page never fills its cover gallery, so seeing the locked view counts as
			// ready too.
			return found[0] != null && (vis(found[0], R.id.locked) == View.VISIBLE || cover(found[0]).getChildCount() > 0);
		});
		return found[0];
	}

	private static int vis(View root, int id) {
		return root.findViewById(id).getVisibility();
	}

	private static Gallery cover(View page) {
		return (Gallery) page.findViewById(R.id.coverflow);
	}

	/** The resource an ImageView shows, or -1 for a loaded bitmap. */
	private static int image(Gallery g, int position) {
		// getChildAt counts only views on screen, so the adapter position is shifted by the first
		// visible one.
		return shadowOf(((ImageView) g.getChildAt(position - g.getFirstVisiblePosition())).getDrawable()).getCreatedFromResId();
	}

	private static void select(View page, int position) {
		// Without animation the selection lands at once; idle then runs the selection listener
		// that updates the caption and buttons.
		cover(page).setSelection(position, false);
		Host.idle();
	}

	private static String caption(View page) {
		return ((TextView) page.findViewById(R.id.caption)).getText().toString();
	}

	@Test
	public void routeDetailsPagesThePlacesWithTheirMedia() throws Exception {
		final RouteDetailsActivity a = open(0, null);
		// Route 0 has three places; the page title comes from the place name.
		assertEquals(3, mPager.getAdapter().getCount());
		assertEquals("Bell Tower", mPager.getAdapter().getPageTitle(2));
		assertEquals("Market Square", a.getSupportActionBar().getSubtitle());
		final View p = page(0);
		final Gallery g = cover(p);
		// Waits until the first cover shows its loaded bitmap (−1) and no longer the progress
		// image.
		Host.waitFor(() -> image(g, 0) == -1);
		assertEquals(2, g.getCount());
		final RadioGroup dots = (RadioGroup) p.findViewById(R.id.indicator);
		assertEquals(2, dots.getChildCount());
		// A stored change of the place (as the details sync makes) reloads the page's dots.
		final View dot = dots.getChildAt(0);
		// Unlocking place 101 in the provider fires a change, and the page rebuilds its dots as
		// new views.
		setPlace("101", "is_locked", "0");
		Host.waitFor(() -> dots.getChildAt(0) != dot);
		assertTrue(((RadioButton) dots.getChildAt(0)).isChecked());
		assertEquals("Market Square seen from the town hall steps.", caption(p));
		assertEquals(View.VISIBLE, vis(p, R.id.btn_play));
		assertEquals(View.GONE, vis(p, R.id.btn_video));
		// Cover 1 is a video group, so the video button shows and the audio button turns invisible
		// while keeping its space.
		select(p, 1);
		assertEquals("Clock tower striking noon.", caption(p));
		assertEquals(View.VISIBLE, vis(p, R.id.btn_video));
		assertEquals(View.INVISIBLE, vis(p, R.id.btn_play));
		// Page 1, the second place, is locked: the locked view shows and the content is gone.
		assertEquals(View.VISIBLE, vis(page(1), R.id.locked));
		assertEquals(View.GONE, vis(page(1), R.id.content));

		mPager.setCurrentItem(1);
		Host.idle();
		assertEquals("Merchant Yard", a.getSupportActionBar().getSubtitle());
		// From the second page the map is opened on route "1" with place "102" selected.
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_map));
		final Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteMapActivityNew.class.getName(), map.getComponent().getClassName());
		assertEquals("1", map.getStringExtra(X + "EXTRA_ROUTE_ID"));
		assertEquals("102", map.getStringExtra(X + "EXTRA_PLACE_ID"));

		// The first back press only shows a confirmation toast; the second finishes.
		a.onBackPressed();
		assertEquals(a.getString(R.string.toast_exit_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void placeIdOpensThatPlaceAndGroupsWithoutMediaShowPlaceholders() throws Exception {
		final RouteDetailsActivity a = open(1, "202");
		// The place id extra chooses the pager's start page, here position 1.
		assertEquals(1, mPager.getCurrentItem());
		assertEquals("Old Lighthouse", a.getSupportActionBar().getSubtitle());
		final Gallery g = cover(page(0));
		// A group without media shows the generic placeholder cover.
		assertEquals(R.drawable.img_generic, image(g, 1));
		final View last = page(2);
		assertEquals("Park Pier with the boats.", caption(last));
		// A place with one group has no dots, and without a video no video button.
		assertEquals(View.GONE, vis(last, R.id.indicator));
		assertEquals(View.GONE, vis(last, R.id.btn_video));
	}

	@Test
	public void coverTapOpensFullScreenGalleryOnThatGroup() throws Exception {
		final RouteDetailsActivity a = open(0, null);
		final Gallery g = cover(page(0));
		// Tapping cover 1 opens a full-screen gallery started on that same group.
		g.performItemClick(g.getChildAt(1), 1, 1);
		final Intent intent = shadowOf(a).getNextStartedActivity();
		final GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		final Gallery full = (Gallery) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, full.getCount());
		assertEquals(1, full.getSelectedItemPosition());
		// Full-screen items fill the width of the gallery.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.getSelectedView().getLayoutParams().width);
		Host.waitFor(() -> image(full, 1) == -1);
		assertFalse(gallery.getSupportActionBar().isShowing());
	}

	@Test
	public void videoButtonPlaysTheGroupsVideoAndClosesWhenDone() throws Exception {
		final RouteDetailsActivity a = open(0, null);
		final View p = page(0);
		select(p, 1);
		p.findViewById(R.id.btn_video).performClick();
		final Intent intent = shadowOf(a).getNextStartedActivity();
		final VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		final ShadowVideoView view = shadowOf((android.widget.VideoView) video.findViewById(R.id.video_view));
		assertEquals("http://localhost:8080/media/video1.mp4", view.getVideoPath());
		// The test calls the listeners the activity set on the VideoView itself: preparation
		// starts playback and completion finishes the activity.
		view.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
		view.getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());

		// A copy of the intent with a title shows that title; an error callback then toasts and
		// finishes.
		final VideoActivity failing = Robolectric.buildActivity(VideoActivity.class,
				new Intent(intent).putExtra(X + "EXTRA_TITLE", "T")).setup().get();
		assertEquals("T", failing.getSupportActionBar().getTitle());
		shadowOf((android.widget.VideoView) failing.findViewById(R.id.video_view)).getOnErrorListener().onError(null, 1, 0);
		assertEquals(a.getString(R.string.toast_video_error), ShadowToast.getTextOfLatestToast());
		assertTrue(failing.isFinishing());
		ShadowToast.reset();
		// An empty URL fails up front with the same toast and finishes.
		final VideoActivity empty = Robolectric.buildActivity(VideoActivity.class,
				new Intent(intent).putExtra(X + "EXTRA_URL", "")).setup().get();
		assertEquals(a.getString(R.string.toast_video_error), ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());

		// A position restored after rotation is sought once, not on every later resume.
		final ActivityController<VideoActivity> rotated = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		((VideoView) rotated.get().findViewById(R.id.video_view)).seekTo(3000);
		final VideoView played = (VideoView) rotated.recreate().get().findViewById(R.id.video_view);
		// The position saved before recreate is sought once on the new VideoView.
		assertEquals(3000, played.getCurrentPosition());
		played.seekTo(7000);
		rotated.pause().resume();
		// A later pause and resume leaves the 7000 ms seek alone, so the restored 3000 is not
		// applied again.
		assertEquals(7000, played.getCurrentPosition());
	}

	@Test
	public void audioControlsPlayPauseStopAndRelease() throws Exception {
		// The stub audio lasts 4000 ms, so one second of playing leaves it still running.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new MediaInfo(4000, 0));
		open(0, null);
		final View p = page(0);
		final View play = p.findViewById(R.id.btn_play);
		// The click listener of the play button is the AudioPlayer itself, which lets the test
		// read its state.
		final AudioPlayer player = (AudioPlayer) shadowOf(play).getOnClickListener();
		// Lets preparation finish so the click can start playback.
		Host.idle();
		play.performClick();
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, vis(p, R.id.btn_pause));
		assertEquals(View.VISIBLE, vis(p, R.id.btn_stop));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The progress bar advances while the main looper runs timed updates.
		assertTrue(((android.widget.ProgressBar) p.findViewById(R.id.progress)).getProgress() > 0);
		p.findViewById(R.id.btn_pause).performClick();
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, vis(p, R.id.btn_play));
		p.findViewById(R.id.btn_stop).performClick();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		assertEquals(View.GONE, vis(p, R.id.btn_stop));

		select(p, 1);
		// Leaving the audio group releases the player, which reaches END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		select(p, 0);
		// Returning to group 0 installs a new AudioPlayer as the listener.
		final AudioPlayer next = (AudioPlayer) shadowOf(play).getOnClickListener();
		Host.idle();
		play.performClick();
		assertTrue(next.isPlaying());
		mDetails.pause();
		// Pausing the activity stops playback.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(next).getState());
	}

	@Test
	public void mediaJsonRules() throws Exception {
		open(0, "103");
		final View p = page(2);
		// Broken JSON, a non-nested array and null all leave the content invisible and the empty
		// view gone; after each, valid media restores the page.
		for (String json : new String[] { "{broken", "[]", null }) {
			setPlace("103", "media_items", json);
			Host.waitFor(() -> vis(p, R.id.content) == View.INVISIBLE);
			assertEquals(View.GONE, vis(p, R.id.empty));
			// Sources spelled as "null" in any case, or empty, count as missing: a generic cover,
			// no caption, and no audio or video button.
			setPlace("103", "media_items", "[[{'type':'image','source':'NULL'},{'type':'text','source':'null'},"
					+ "{'type':'audio','source':''},{'type':'video','source':'Null'}]]");
			Host.waitFor(() -> vis(p, R.id.content) == View.VISIBLE && cover(p).getChildCount() > 0);
			assertEquals(R.drawable.img_generic, image(cover(p), 0));
			assertEquals(View.GONE, vis(p, R.id.caption));
			assertEquals(View.INVISIBLE, vis(p, R.id.btn_play));
			assertEquals(View.GONE, vis(p, R.id.btn_video));
		}
	}

	private void setPlace(String placeId, String column, String value) {
		final ContentValues values = new ContentValues();
		values.put(column, value);
		// Writes one column of one place through the provider, which notifies the observers the
		// page's loader watches.
		mDetails.get().getContentResolver().update(PlacesContentProvider.CONTENT_URI, values, "place_id = ?", new String[] { placeId });
	}
}
