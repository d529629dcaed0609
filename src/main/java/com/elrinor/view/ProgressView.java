/*
 * Loading view pairing a text with an indeterminate progress bar, inflated from a layout into this
 * RelativeLayout; both can be set at construction or later by resource id.
 */
package com.elrinor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrinor.ivn.R;

public class ProgressView extends RelativeLayout {

	private TextView mTextView;
	private ProgressBar mProgressBar;
	
	public ProgressView(Context context) {
		super(context);
		
		LayoutInflater factory = LayoutInflater.from(context);
		View contentView = factory.inflate(R.layout.layout_progress, this);
		
		mTextView = (TextView) contentView.findViewById(R.id.text);
		mProgressBar = (ProgressBar) contentView.findViewById(R.id.progress);
	}

	/**
	 * progressId is a drawable resource id for the spinner, not a view id.
	 */
	public ProgressView(Context context, int textResId, int progressId) {
		this(context);

		mTextView.setText(textResId);
		mProgressBar.setIndeterminateDrawable(getResources().getDrawable(progressId));
	}

	public void setText(int resId) {
		mTextView.setText(resId);
	}

	/**
	 * This takes a drawable resource id and swaps the indeterminate animation; it sets no progress
	 * value.
	 */
	public void setProgress(int resId) {
		mProgressBar.setIndeterminateDrawable(getResources().getDrawable(resId));
	}
}
