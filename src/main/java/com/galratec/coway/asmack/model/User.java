/*
 * Parcelable friend record holding JID, display name, avatar, sex, signature and online flag.
 * Fields are written and read in one fixed order, with available encoded as int 1 or 0. A new
 * field needs matching changes in writeToParcel and createFromParcel.
 */
package com.galratec.coway.asmack.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 好友：JID 为 "email$@203.0.113.10"，头像为 Base64 字符串（"" 表示没有头像）
 */
public class User implements Parcelable {
	private String JID;
	private String userName;
	/**
	 * Starts empty, so a user without an avatar holds "" unless setAvatar(null) is called.
	 */
	private String avatar = "";
	/**
	 * Has no default, so sex and userName stay null until they are set, unlike avatar and
	 * signature.
	 */
	private String sex;
	private String signature = "";
	private boolean available;

	public String getJID() {
		return JID;
	}

	public void setJID(String JID) {
		this.JID = JID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(JID);
		dest.writeString(userName);
		dest.writeString(avatar);
		dest.writeString(sex);
		dest.writeString(signature);
		dest.writeInt(available ? 1 : 0);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			User user = new User();
			user.JID = source.readString();
			user.userName = source.readString();
			user.avatar = source.readString();
			user.sex = source.readString();
			user.signature = source.readString();
			// Any value other than 1 reads as offline.
			user.available = source.readInt() == 1;
			return user;
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
