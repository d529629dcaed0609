/*
 * Checks GeoFence.positionInFence against a fence written as "lat, lon, radius": it returns −1
 * inside, 0 exactly on the radius and 1 outside. Any text that does not parse as exactly three
 * numbers counts as outside.
 */
package com.elrinor;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {

	@Test
	public void positionsInsideOnEdgeOutsideAndMalformed() {
		Location centre = at(55.7512, 37.6184), far = at(55.7530, 37.6184);
		float[] d = new float[1];
		// The fence radius is set to the platform's own distance between the two points, so the
		// far point lies exactly on the edge and must give 0.
		Location.distanceBetween(55.7512, 37.6184, 55.7530, 37.6184, d);
		assertEquals(0, new GeoFence("55.7512, 37.6184, " + d[0]).positionInFence(far));
		GeoFence fence = new GeoFence("55.7512,37.6184,50");
		assertEquals(-1, fence.positionInFence(centre));
		assertEquals(1, fence.positionInFence(far));
		// Null, empty, too few or too many fields, and a non-numeric field all give 1, even for
		// the fence centre itself.
		for (String bad : new String[] {null, "", "55.7512,37.6184", "55.7512,x,50", "55.7512,37.6184,50,1"})
			assertEquals(1, new GeoFence(bad).positionInFence(centre));
	}

	private static Location at(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}
}
