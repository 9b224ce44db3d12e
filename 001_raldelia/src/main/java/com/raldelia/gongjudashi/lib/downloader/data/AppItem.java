package com.raldelia.gongjudashi.lib.downloader.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app to download: apk is the download URL, name the file name. It travels in Intent extras.
 */
public class AppItem implements Parcelable {

	public int sid;
	public String apk;
	public String name;
	public String hash;
	public int vcode;
	/** Written by the download thread and read by the main thread. */
	public volatile int state;

	public AppItem() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. The two methods must change
	 * together.
	 */
	protected AppItem(Parcel in) {
		sid = in.readInt();
		apk = in.readString();
		name = in.readString();
		hash = in.readString();
		vcode = in.readInt();
		state = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sid);
		dest.writeString(apk);
		dest.writeString(name);
		dest.writeString(hash);
		dest.writeInt(vcode);
		dest.writeInt(state);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable needs it to rebuild the item from Intent extras.
	 */
	public static final Creator<AppItem> CREATOR = new Creator<AppItem>() {
		@Override
		public AppItem createFromParcel(Parcel in) {
			return new AppItem(in);
		}

		@Override
		public AppItem[] newArray(int size) {
			return new AppItem[size];
		}
	};
}
