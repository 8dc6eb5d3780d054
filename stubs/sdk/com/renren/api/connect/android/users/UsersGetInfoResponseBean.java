/*
 * Stand-in for the Renren Connect SDK's answer to a user query.
 */
package com.renren.api.connect.android.users;

import java.util.ArrayList;

public class UsersGetInfoResponseBean {
	private final ArrayList<UserInfo> mUsers;

	public UsersGetInfoResponseBean(ArrayList<UserInfo> users) {
		mUsers = users;
	}

	public ArrayList<UserInfo> getUsersInfo() {
		return mUsers;
	}

	@Override
	public String toString() {
		return "users: " + mUsers.size();
	}
}
