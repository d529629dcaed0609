package com.elrinor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media item of a place: its type ("image", "text", "audio", "video", "photo") and source.
 */
public class Media implements Parcelable {
	public String type;
	public String source;

	public Media() {
	}

	private Media(Parcel in) {
		type = in.readString();
		source = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(source);
	}

	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		@Override
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		@Override
		public Media[] newArray(int size) {
			return new Media[size];
		}
	};
}
