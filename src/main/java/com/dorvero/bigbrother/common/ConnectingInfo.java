/*
 * Holds one saved server connection (row id, server name, URL, HTTP and RTSP ports, user id and
 * password) and lets Android pass it between components as a Parcelable. writeToParcel flattens
 * the seven fields, and CREATOR rebuilds an instance through the private Parcel constructor, which
 * delegates to readFromParcel.
 */
package com.dorvero.bigbrother.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectingInfo implements Parcelable {
    private long rowId;
    private String dvrServerName, url;
    private int httpPort, rtspPort;
    private String userId, userPw;

    public ConnectingInfo(long rowId, String dvrServerName, String url, int httpPort, int rtspPort, String userId, String userPw) {
        this.rowId = rowId;
        this.dvrServerName = dvrServerName;
        this.url = url;
        this.httpPort = httpPort;
        this.rtspPort = rtspPort;
        this.userId = userId;
        this.userPw = userPw;
    }

	private ConnectingInfo (Parcel in) {
	       readFromParcel(in);
	}
	
	/**
	 * Reads fields in the exact order writeToParcel writes them (long, two strings, two ints, two
	 * strings); changing one order without the other shifts later values into the wrong fields.
	 */
	public void readFromParcel(Parcel in) {
		rowId = in.readLong();
		dvrServerName = in.readString();
		url = in.readString();
		httpPort = in.readInt();
		rtspPort = in.readInt();
		userId = in.readString();
		userPw = in.readString();
	}
	
	/**
	 * Android finds this public static field by the name CREATOR when unparceling, so its name and
	 * modifiers must stay as they are.
	 */
	public static final Parcelable.Creator<ConnectingInfo> CREATOR = new Parcelable.Creator<ConnectingInfo>() {
         public ConnectingInfo createFromParcel(Parcel in) {
             return new ConnectingInfo(in);
         }
		
         public ConnectingInfo[] newArray(int size) {
             return new ConnectingInfo[size];
         }
	};
	
	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(rowId);
		dest.writeString(dvrServerName);
		dest.writeString(url);
		dest.writeInt(httpPort);
		dest.writeInt(rtspPort);
		dest.writeString(userId);
		dest.writeString(userPw);
	}

	public long getRowId() {
		return rowId;
	}

	public String getDvrServerName() {
		return dvrServerName;
	}

	public String getUrl() {
		return url;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getRtspPort() {
		return rtspPort;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserPw() {
		return userPw;
	}
}
