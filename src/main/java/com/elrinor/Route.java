package com.elrinor;

/**
 * A route as the content server sends it.
 */
public class Route {
	public String routeId;
	public String name;
	public String description;
	public double lat;
	public double lon;
}
