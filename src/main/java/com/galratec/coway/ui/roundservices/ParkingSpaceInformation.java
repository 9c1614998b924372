/*
 * Holds one service record (name, phone, sex, time, position, description, charge, area, status
 * and update time) together with the JSON key names and numeric codes that other screens use to
 * read and filter such records. It is Serializable, and Cloneable through its protected clone.
 */
package com.galratec.coway.ui.roundservices;

import java.io.Serializable;

public class ParkingSpaceInformation implements Serializable, Cloneable{
	protected static final String CURRENT_CAR = "currentCarinformation";	
	public static final int SERVER_STATUS_PRKING_SPACE = 2;
	/**
	 * Email of the server
	 */
	public static final String EMAIL = "email";
	/**
	 * Keys of SERVER object
	 */
	public static final String SERVER_USER_NAME = "userName";
	public static final String SERVER_PHONE_NUMBER = "phoneNumber";
	public static final String SERVER_SEX = "sex";
	public static final String SERVER_TIME = "serverTime";
	public static final String SERVER_LONGITUDE = "longitude";
	public static final String SERVER_LATITUDE = "latitude";
	public static final String SERVER_DESCRIBE = "describe";
	public static final String SERVER_CHARGE = "charge";
	public static final String SERVER_AREA = "area";
	public static final String SERVER_UPDATE_TIME = "updateTime";
	public static final String SERVER_STATUS = "serverStatus";
	public static final String SERVER_TYPE = "serverType";
	public static final String SERVER_DISTANCE = "distance";

	public static final String USEFLAG = "useFlag";
	public static final String PUBLISH_FLAG = "publishFlag";

	public static final String CHANGED_FLAG = "changeFlag";

	/**
	 * Sex codes: 0 and 1 describe a record, while SEX_ALL is the filter value the carry/drive
	 * search starts with.
	 */
	public static final int SEX_MAN = 0;
	public static final int SEX_WOMAN = 1;
	public static final int SEX_ALL = 2;
	/**
	 * Status codes for serverStatus; a new object starts at STATUS_DONOT_LEND.
	 */
	public static final int STATUS_DONOT_LEND = 0;
	public static final int STATUS_ON_LENDING = 1;
	public static final int STATUS_LENDED = 2;
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -4747854194835061218L;

	/**
	 * String fields start empty rather than null; the getters call toString on them, so a setter
	 * given null makes the matching getter throw NullPointerException.
	 */
	private String userName = "";
	private String phoneNumber = "";
	private int sex = ParkingSpaceInformation.SEX_MAN;
	private int serverStatus = ParkingSpaceInformation.STATUS_DONOT_LEND;
	private String serverTime = "";
	private double longitude = 0;
	private double latitude = 0;
	private String serverDescribe = "";
	private String serverCharge = "";
	/**
	 * Area is an int, while charge and times are kept as text exactly as given.
	 */
	private int serverArea = 0;
	private String updateTime = "";

	public int getServerStatus() {
		return serverStatus;
	}

	public void setServerStatus(int serverStatus) {
		this.serverStatus = serverStatus;
	}

	public String getUserName() {
		return userName.toString();
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhoneNumber() {
		return phoneNumber.toString();
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getServerTime() {
		return serverTime.toString();
	}

	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getServerDescribe() {
		return serverDescribe.toString();
	}

	public void setServerDescribe(String serverDescribe) {
		this.serverDescribe = serverDescribe;
	}

	public String getServerCharge() {
		return serverCharge.toString();
	}

	public void setServerCharge(String serverCharge) {
		this.serverCharge = serverCharge;
	}

	public int getServerArea() {
		return serverArea;
	}

	public void setServerArea(int serverArea) {
		this.serverArea = serverArea;
	}

	public String getUpdateTime() {
		return updateTime.toString();
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public String toString() {
		// serverStatus is not part of this text.
		return "ParkingSpaceInformation [userName=" + userName
				+ ", phoneNubmer=" + phoneNumber + ", sex=" + sex
				+ ", serverTime=" + serverTime + ", longitude=" + longitude
				+ ", latitude=" + latitude + ", serverDescribe="
				+ serverDescribe + ", serverCharge=" + serverCharge
				+ ", serverArea=" + serverArea + ", updateTime=" + updateTime
				+ "]";
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException{
		// Object.clone makes a field-by-field copy and does not throw because the class implements
		// Cloneable; every field is a String or a primitive, so neither copy can change the
		// other's values.
		return super.clone();
    }
}
