/*
 * Stand-in for the Renren Connect SDK's user query.
 */
package com.renren.api.connect.android.users;

public class UsersGetInfoRequestParam {
	private final String[] mUids;

	public UsersGetInfoRequestParam(String[] uids) {
		mUids = uids;
	}

	public String[] getUids() {
		return mUids;
	}
}
