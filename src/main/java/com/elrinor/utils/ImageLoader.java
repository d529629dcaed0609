package com.elrinor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.elrinor.ivn.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs on one background thread, keeps them in a memory cache and sets them on
 * their views on the main thread. A view shows the stub until its image arrives.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static final int TIMEOUT = 15000;

	private final Map<String, Bitmap> mCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// The url each view wants now; a late load for an earlier url is not shown.
	private final Map<ImageView, String> mViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final int mStubResId;
	private ExecutorService mExecutor;

	public ImageLoader(Context context) {
		this(context, R.drawable.img_progress);
	}

	/**
	 * A stubResId of 0 shows no stub.
	 */
	public ImageLoader(Context context, int stubResId) {
		mStubResId = stubResId;
	}

	/**
	 * Shows the image at url in view, or errorResId (0 = none) when it cannot be loaded. A null url
	 * shows nothing and drops an earlier load for the view.
	 */
	public void displayImage(final String url, final ImageView view, final int errorResId) {
		mViews.put(view, url);
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		if (mStubResId != 0 && url != null)
			view.setImageResource(mStubResId);
		else
			view.setImageDrawable(null);
		if (url == null)
			return;
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (!wants(view, url))
					return;
				Bitmap loaded = mCache.get(url);
				if (loaded == null) {
					loaded = download(url);
					if (loaded != null)
						mCache.put(url, loaded);
				}
				final Bitmap result = loaded;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!wants(view, url))
							return;
						if (result != null)
							view.setImageBitmap(result);
						else if (errorResId != 0)
							view.setImageResource(errorResId);
					}
				});
			}
		});
	}

	public void clearCache() {
		mCache.clear();
	}

	/**
	 * Stops the worker thread; a later displayImage starts a new one.
	 */
	public synchronized void stopThread() {
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	private synchronized ExecutorService getExecutor() {
		if (mExecutor == null) {
			mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, TAG);
					t.setDaemon(true);
					return t;
				}
			});
		}
		return mExecutor;
	}

	private boolean wants(ImageView view, String url) {
		return url != null && url.equals(mViews.get(view));
	}

	private static Bitmap download(String url) {
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Failed to load " + url, e);
			return null;
		}
	}
}
