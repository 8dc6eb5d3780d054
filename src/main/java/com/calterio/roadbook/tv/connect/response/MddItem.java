/*
 * Plain holder for a destination's id and name strings; both stay null until set.
 */
package com.calterio.roadbook.tv.connect.response;

/**
 * A city (destination): its id and name.
 */
public class MddItem {
	private String mId;
	private String mName;

	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}
}
