/*
 * Placeholder view showing a text and an image, inflated from a layout into this RelativeLayout;
 * both can be set at construction or later by resource id.
 */
package com.elrinor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrinor.ivn.R;

public class EmptyView extends RelativeLayout {

	private TextView mTextView;
	private ImageView mImageView;
	
	public EmptyView(Context context) {
		super(context);
		
		LayoutInflater factory = LayoutInflater.from(context);
		// Passing this as root attaches the layout as children, so contentView is this view and
		// the lookups find the inflated children.
		View contentView = factory.inflate(R.layout.layout_empty, this);
		
		mTextView = (TextView) contentView.findViewById(R.id.text);
		mImageView = (ImageView) contentView.findViewById(R.id.image);
	}
	
	public EmptyView(Context context, int textResId, int imageResId) {
		// Chaining sets both fields before they are used.
		this(context);
		
		mTextView.setText(textResId);
		mImageView.setImageResource(imageResId);
	}
	
	public void setText(int resId) {
		mTextView.setText(resId);
	}
	
	public void setImage(int resId) {
		mImageView.setImageResource(resId);
	}
}
