/*
 * Stand-in for the Renren Connect SDK's user.
 */
package com.renren.api.connect.android.users;

public class UserInfo {
	private final String mName;
	private final String mMainurl;
	private final int mSex;

	public UserInfo(String name, String mainurl, int sex) {
		mName = name;
		mMainurl = mainurl;
		mSex = sex;
	}

	public String getName() {
		return mName;
	}

	public String getMainurl() {
		return mMainurl;
	}

	public int getSex() {
		return mSex;
	}
}
