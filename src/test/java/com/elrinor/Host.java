/*
 * Provides the Robolectric helpers the tests share: a content server with stub data, a way to run
 * the services the app has asked to start, and loops that drain the main looper until a condition
 * holds. openRoute chains these in the order the app needs. It starts the server, launches the
 * route list, runs the sync service it started, waits for the two routes and taps one. The started
 * services are kept in the static running list, so they outlive a single test method.
 */
package com.elrinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.elrinor.activities.RoutesActivity;
import com.elrinor.ivn.R;


import contentserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: the content server, and running the services that the app
 * starts, as Android would (Robolectric only records startService).
 */
public final class Host {
	/**
	 * Set once per class loader; stays null if port 8080 was already bound, in which case the
	 * earlier server keeps answering.
	 */
	private static ContentServer sServer;
	/** Started services that keep running (not IntentServices), newest last. */
	public static final List<ServiceController<? extends Service>> running = new ArrayList<>();

	public static void startServer() throws Exception {
		if (sServer != null) return;
		try {
			sServer = ContentServer.start(8080, new File("stubs/data"));
		} catch (BindException e) {
			// already served by an earlier sandbox of this run
		}
	}

	/** Runs every service started so far, skipping the given classes. */
	@SuppressWarnings("unchecked")
	public static void runServices(Class<?>... skipped) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		next:
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The started-service intent names its component; its class is loaded so Robolectric
			// can build a real instance of it.
			final Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// The labelled continue skips the whole service when its class is in the skipped list;
			// its intent has already been taken off the queue.
			for (Class<?> s : skipped) if (s == cls) continue next;
			final ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			// An IntentService does its work on its private looper, so that looper is drained and
			// the service destroyed as Android would do once onHandleIntent returns.
			if (controller.get() instanceof IntentService) {
				// onHandleIntent runs on the service's own worker looper; wait for it, then stop.
				final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(controller.get())).idle();
				controller.destroy();
			} else {
				// Any other service stays created and is kept here, newest last, so tests can
				// reach it later.
				running.add(controller);
			}
			// Running a service can post work to the main looper or start more services, so the
			// loop idles and then polls the queue again until it is empty.
			idle();
		}
	}

	/** Starts the launcher, runs the sync it starts and taps the route in this row. */
	public static Intent openRoute(int row) throws Exception {
		startServer();
		final RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		runServices();
		final ListView list = (ListView) routes.findViewById(R.id.list);
		// The stub data holds two routes; waiting for both keeps the tap from landing on a list
		// the loader has not filled yet.
		waitFor(() -> list.getCount() == 2);
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		return shadowOf(routes).getNextStartedActivity();
	}

	/** Lets the main looper run until the condition holds (loaders finish on other threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten-second limit; the 20 ms sleep between checks gives the loader threads time to
		// deliver to the main looper.
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
