/*
 * Value object for one chat message that can travel between components in a Parcel. writeToParcel
 * and CREATOR must handle the five fields in the same order: content, time, fromSubJid, msgType,
 * type. Adding a field means changing both.
 */
package com.galratec.coway.asmack.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条聊天消息。fromSubJid 是对方的 JID（不带资源），msgType 0 为收到的，1 为自己发的
 */
public class IMMessage implements Parcelable {
	private String content;
	private String time;
	private String fromSubJid;
	/**
	 * Defaults to 0, so a message built without setMsgType is treated as received.
	 */
	private int msgType = 0;
	private int type = 0; // 1 表示出错的消息

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFromSubJid() {
		return fromSubJid;
	}

	public void setFromSubJid(String fromSubJid) {
		this.fromSubJid = fromSubJid;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * type has a setter but no getter here. It is carried only through the Parcel.
	 */
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
		dest.writeString(time);
		dest.writeString(fromSubJid);
		dest.writeInt(msgType);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<IMMessage> CREATOR = new Parcelable.Creator<IMMessage>() {
		@Override
		public IMMessage createFromParcel(Parcel source) {
			IMMessage msg = new IMMessage();
			msg.content = source.readString();
			msg.time = source.readString();
			msg.fromSubJid = source.readString();
			msg.msgType = source.readInt();
			msg.type = source.readInt();
			return msg;
		}

		@Override
		public IMMessage[] newArray(int size) {
			return new IMMessage[size];
		}
	};
}
