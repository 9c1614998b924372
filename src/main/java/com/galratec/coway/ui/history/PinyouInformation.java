/*
 * Holds the key strings the history screens share for server JSON fields, request parameter names,
 * intent extras and row map keys. It also holds a serializable record with a contact id, name,
 * time, destination, phone and review flag. The text fields live in reusable StringBuffers that
 * each setter empties and then refills.
 */
package com.galratec.coway.ui.history;

import java.io.Serializable;

public class PinyouInformation implements   Serializable , Cloneable {
	private static final long serialVersionUID = -6604925763618167137L;
	
	/**
	 * Stays -1 until setContactId is called.
	 */
	private int contactId = -1;
	private StringBuffer name = new StringBuffer();
	private StringBuffer time = new StringBuffer();
	private StringBuffer destination = new StringBuffer();
	private StringBuffer phone = new StringBuffer();
	private boolean Judgment = false;
	
	
	public static final String HISTORY_ID = "historyId";
	public static final String EMAIL = "email";
	public static final String USER_NAME = "username";
	public static final String PHONE = "phone";
	public static final String CARPOOL_DATE = "carpoolDate";
	public static final String DESTINATION = "destination";
	public static final String REVIEW_FLAG = "reviewFlag"; 
	/**
	 * Same string as REVIEW_FLAG, so a map entry or extra written under one key is read back under
	 * the other.
	 */
	public static final String JUDGMENT = "reviewFlag";
	public static final String ROLE = "role";
	public static final String DELETE_HISTORY_ID_LIST = "idArrayStr";
	public static final String DELETE_FLAG = "deleteFlag";

	public boolean isJudgment() {
		return Judgment;
	}
	public void setJudgment(boolean judgment) {
		Judgment = judgment;
	}
	public int getContactId() {
		return contactId;
	}
	public void setContactId(int contactId) {
		this.contactId = contactId;
	}
	public String getName() {
		return name.toString();
	}
	public void setName(String name) {
		// delete caps an end index past the length, so passing capacity clears all content. append
		// then writes the new text, and a null argument becomes the text "null".
		this.name.delete(0, this.name.capacity());
		this.name.append(name);
	}
	public String getTime() {
		return time.toString();
	}
	public void setTime(String time) {
		this.time.delete(0, this.time.capacity());
		this.time.append(time);
	}
	public String getDestination() {
		return destination.toString();
	}
	public void setDestination(String destination) {
		this.destination.delete(0, this.destination.capacity());
		this.destination.append(destination);
	}
	public String getPhone() {
		return phone.toString();
	}
	public void setPhone(String phone) {
		this.phone.delete(0, this.phone.capacity());
		this.phone.append(phone);
	}

	@Override
	public String toString() {
		return "PinyouInformation [contactId=" + contactId + ", name=" + name
				+ ", time=" + time + ", destination=" + destination
				+ ", phone=" + phone + "]";
	}
	
	

}
