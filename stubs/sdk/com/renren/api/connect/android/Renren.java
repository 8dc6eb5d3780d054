/*
 * Stand-in for the Renren Connect SDK (sign-in and share service): the calls the app makes, with no
 * network. authorize grants at once: the signed-in user's id and token are derived from the app's
 * keys. Parcelable, as the app hands it between screens.
 */
package com.renren.api.connect.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.renren.api.connect.android.view.RenrenAuthListener;

public class Renren implements Parcelable {
	private final String mApiKey;
	private final String mSecret;
	private final String mAppId;
	private String mAccessToken;

	public Renren(String apiKey, String secret, String appId, Context context) {
		mApiKey = apiKey;
		mSecret = secret;
		mAppId = appId;
	}

	public void init(Context context) {
	}

	public void authorize(Activity activity, RenrenAuthListener listener) {
		mAccessToken = "renren-" + Math.abs((long) (mApiKey + mAppId).hashCode());
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/** The signed-in user's id, 0 before authorize. */
	public long getCurrentUid() {
		return mAccessToken == null ? 0 : Math.abs((long) mAccessToken.hashCode());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mApiKey);
		out.writeString(mSecret);
		out.writeString(mAppId);
		out.writeString(mAccessToken);
	}

	public static final Parcelable.Creator<Renren> CREATOR = new Parcelable.Creator<Renren>() {
		public Renren createFromParcel(Parcel in) {
			Renren renren = new Renren(in.readString(), in.readString(), in.readString(), null);
			renren.mAccessToken = in.readString();
			return renren;
		}

		public Renren[] newArray(int size) {
			return new Renren[size];
		}
	};
}
