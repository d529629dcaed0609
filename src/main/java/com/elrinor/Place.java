package com.elrinor;

/**
 * A place of a route as the content server sends it.
 */
public class Place {
	public String placeId;
	public String name;
	public String description;
	public double lat;
	public double lon;
	public String geoFence;
	public String pin;
	public String nextPlaceId;
	public String prevPlaceId;
	public Media alert;
	public boolean isMapPoint;
	public boolean isLocked;
}
