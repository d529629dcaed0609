/*
 * Declares a plain Gallery subclass with the three standard View constructors, so the navigation
 * strip can be inflated from a layout by its class name with attributes and a style.
 */
package com.elrinor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The Gallery of the navigation strip, inflatable from XML.
 */
public class NavigationGallery extends Gallery {

	public NavigationGallery(Context context) {
		super(context);
	}

	public NavigationGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigationGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
