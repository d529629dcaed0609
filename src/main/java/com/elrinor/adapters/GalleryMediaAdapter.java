/*
 * Supplies gallery image views for an array of media groups, one item per group, showing the first
 * image-type entry of each group. In full-screen mode every item shares the match-parent layout
 * parameters built in the constructor. Otherwise each item is inflated from a layout and given a
 * square size scaled by the display scale. Groups without a usable image URL show a generic
 * drawable instead of going through the loader.
 */
package com.elrinor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.elrinor.Constants;
import com.elrinor.Media;
import com.elrinor.ivn.R;
import com.elrinor.utils.ImageLoader;

public class GalleryMediaAdapter extends BaseAdapter {
	private Context mContext;
	private boolean isFullScreen;
	private Media media[][];
	private Gallery.LayoutParams params;
	private ImageLoader loader;

	public GalleryMediaAdapter(Context context, Media media[][], boolean isFullScreen) {
		this.mContext = context;
		this.media = media;
		this.isFullScreen = isFullScreen;
		loader = new ImageLoader(mContext);
		if (isFullScreen) {
			params = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);
		} else {
			// Two thirds of the display width, so 720 px gives 480.
			params = new Gallery.LayoutParams((int) (Constants.DISPLAY_WIDTH * 2 / 3f), Gallery.LayoutParams.MATCH_PARENT);
		}
	}

	public void clearAdapter() {
		loader.clearCache();
	}

	@Override
	public int getCount() {
		return media.length;
	}

	@Override
	public Object getItem(int position) {
		return media[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String imageUrl = null;
		Media[] group = media[position];
		// A null group is treated like a group without an image, and the loop stops at the first
		// entry whose type is "image", ignoring case.
		if (group != null) {
			for (Media m : group) {
				if ("image".equalsIgnoreCase(m.type)) {
					imageUrl = m.source;
					break;
				}
			}
		}
		ImageView image;
		if (isFullScreen) {
			image = new ImageView(mContext);
			image.setLayoutParams(params);
			// Null, empty and the literal text "null" all count as having no URL.
			if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.equalsIgnoreCase("null")) {
				loader.displayImage(imageUrl, image, R.drawable.img_error);
			} else {
				image.setImageResource(R.drawable.img_generic);
			}
		} else {
			image = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.gallery_item_image, null)
					.findViewById(R.id.image);
			// The square side is scaled from 180, so a scale of 1.5 gives 270 px.
			final int size = (int) (180 * Constants.DISPLAY_SCALE);
			image.setLayoutParams(new Gallery.LayoutParams(size, size));
			if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.equalsIgnoreCase("null")) {
				loader.displayImage(imageUrl, image, R.drawable.img_error);
			} else {
				image.setImageResource(R.drawable.img_generic);
			}
		}
		return image;
	}
}
