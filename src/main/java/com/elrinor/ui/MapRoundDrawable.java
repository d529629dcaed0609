/*
 * Round variant of the map pin, with the same tinting, label and icon drawing as its parent but
 * round base and content images.
 */
package com.elrinor.ui;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.elrinor.ivn.R;

/*
 * Draw a round bitmap pin with pictures on Android map
 */
public class MapRoundDrawable extends PinDrawable {
	
	public MapRoundDrawable(Resources res, int color, int iconResId) {
		super(res, color, iconResId);
	}
	
	public MapRoundDrawable(Resources res, int color, String label) {
		super(res, color, label);
	}

	@Override
	protected void initBitmaps(Resources res) {
		// This runs from the parent constructor. The super call stores mResources, and then the
		// round images replace the default ones.
		super.initBitmaps(res);
		
		mBase = BitmapFactory.decodeResource(res, R.drawable.map_round_base);
		mContent = BitmapFactory.decodeResource(res, R.drawable.map_round_pin);
	}
}
