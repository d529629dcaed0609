/*
 * Supplies gallery image views for a list of image URLs, loading each through one ImageLoader that
 * shows a progress drawable while loading and an error drawable on failure. The full-screen flag
 * chooses between a framed, bounds-adjusted view that wraps its width and a black view that fills
 * the gallery. clearAdapter stops the loader's thread and empties its cache before asking the
 * gallery to redraw.
 */
package com.elrinor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.elrinor.ivn.R;
import com.elrinor.utils.ImageLoader;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> imageUrls;
	private ImageLoader loader;
	private boolean isFullScreen = false;

	public GalleryAdapter(Context context, ArrayList<String> imageUrls, boolean isFullScreen) {
		this.context = context;
		this.imageUrls = imageUrls;
		this.isFullScreen = isFullScreen;
		loader = new ImageLoader(context, R.drawable.img_progress);
	}

	public void clearAdapter() {
		loader.stopThread();
		loader.clearCache();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself, so callers map positions to URLs through their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new ImageView on every call, and the loader fills it from the URL at this
		// position.
		ImageView image = new ImageView(context);
		image.setBackgroundResource(R.drawable.frame);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (!isFullScreen) {
			image.setAdjustViewBounds(true);
			image.setBackgroundResource(R.drawable.frame);
			image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			image.setBackgroundColor(Color.BLACK);
			image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		loader.displayImage(imageUrls.get(position), image, R.drawable.img_error);
		return image;
	}

	class ViewHolder {
		ImageView image;
	}
}
