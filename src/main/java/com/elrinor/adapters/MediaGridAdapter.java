/*
 * Fills a grid with one square cell per media group, each showing the group's image and optional
 * HTML text. Cells are recycled through a ViewHolder stored as the view tag, so the image and text
 * views are looked up only when a cell is first inflated. Every cell gets the same layout
 * parameters, built once in the constructor.
 */
package com.elrinor.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrinor.Constants;
import com.elrinor.Media;
import com.elrinor.ivn.R;
import com.elrinor.utils.ImageLoader;

public class MediaGridAdapter extends BaseAdapter {
	private Context mContext;
	private Media media[][];
	private AbsListView.LayoutParams params;
	private ImageLoader loader;

	public MediaGridAdapter(Context context, Media media[][]) {
		this.mContext = context;
		this.media = media;
		loader = new ImageLoader(mContext);
		// Fits three cells across the display width, so 720 px gives 240 px squares.
		final int size = (int) (Constants.DISPLAY_WIDTH / 3f);
		params = new AbsListView.LayoutParams(size, size);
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item, null);
			convertView.setLayoutParams(params);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String imageUrl = null, text = null;
		Media[] group = media[position];
		if (group != null) {
			// The loop has no break, so when a group holds several entries of one type the last
			// one wins. Putting the constant first in equalsIgnoreCase means a null type matches
			// neither case.
			for (Media m : group) {
				if ("image".equalsIgnoreCase(m.type)) {
					imageUrl = m.source;
				} else if ("text".equalsIgnoreCase(m.type)) {
					text = m.source;
				}
			}
		}
		// A row without an image (null url) clears a recycled cell's picture and any load still
		// running for it.
		loader.displayImage(imageUrl, holder.image, 0);
		// Text is parsed as HTML; setting GONE when there is none keeps a recycled cell from
		// showing the previous row's caption.
		if (text != null) {
			holder.text.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
			holder.text.setVisibility(View.VISIBLE);
		} else {
			holder.text.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView image;
		TextView text;
	}
}
