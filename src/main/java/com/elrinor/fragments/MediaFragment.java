/*
 * Shows one image and one caption taken from a Media array passed in the arguments under "media".
 * onCreate reads the array and creates the image loader; onCreateView picks the entries and fills
 * the views.
 */
package com.elrinor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.elrinor.Media;
import com.elrinor.ivn.R;
import com.elrinor.utils.ImageLoader;

public class MediaFragment extends SherlockFragment {

	private Media[] media;
	private ImageView image;
	private TextView caption;
	private ImageLoader loader;

	public static Fragment newInstance(Bundle extras) {
		MediaFragment f = new MediaFragment();
		f.setArguments(extras);
		return f;
	}
	
	public MediaFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the activity, so it is built in onCreate, which runs after attach.
		loader = new ImageLoader(this.getActivity());
		if (getArguments() != null)
			media = (Media[]) getArguments().getParcelableArray("media");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_media, null);
		image = (ImageView) layout.findViewById(R.id.image);
		caption = (TextView) layout.findViewById(R.id.caption);
		
		// With no media, both views keep the visibility set in the layout.
		if (media != null && media.length > 0) {
			String imageLink = null, textLink = null;
			// Types compare ignoring case, and types other than image and text are skipped. If
			// several entries share a type, the last one wins.
			for (Media m : media) {
				if ("image".equalsIgnoreCase(m.type))
					imageLink = m.source;
				else if ("text".equalsIgnoreCase(m.type))
					textLink = m.source;
			}
	
			if (imageLink != null) {
				loader.displayImage(imageLink, image, 0);
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
	
			if (textLink != null) {
				// A text entry's source is the caption markup itself, which is parsed as HTML
				// rather than fetched.
				caption.setText(Html.fromHtml(textLink), TextView.BufferType.SPANNABLE);
				caption.setVisibility(View.VISIBLE);
			} else {
				caption.setVisibility(View.GONE);
			}
		}
		
		return layout;
	}
}
