/*
 * Stores per-user settings in an Android SharedPreferences file named after the user's email, with
 * one typed getter and setter per setting. getIntance binds the shared static file and editor to
 * the given email and returns the single instance, so every later getter and setter acts on the
 * file of the most recent getIntance call. Each accessor hands its key and a typed default to
 * getValue or setValue, which pick the matching SharedPreferences method from the runtime type of
 * the value. Writes are committed one key at a time.
 */
package com.galratec.coway.ui.settings;

import static com.galratec.coway.ui.settings.SharedConst.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galratec.coway.R;

import java.util.HashMap;
import java.util.Map;

public final class SharedPreferenceUtils {
	/**
	 * Private mode keeps each preferences file readable only by this app.
	 */
	private static int Mode = Context.MODE_PRIVATE;

	private static SharedPreferenceUtils mSharedPreferenceUtils;

	private static SharedPreferences mPreferences;

	/**
	 * Rebound together with mPreferences on each getIntance call; because both are static, holding
	 * the instance does not pin it to one user.
	 */
	private static SharedPreferences.Editor mEditor;
	
	/**
	 * Defaults returned when a key has not been written yet; their boxed type also selects which
	 * typed SharedPreferences call getValue makes.
	 */
	private static boolean isKiloMeterOrMile = true;
	
	private static boolean isShortMessageMean = false;
	private static boolean isPhoneMean = false;
	private static boolean isPinyouMean = false;

	private static boolean isVibrateRemind = true;
	private static boolean isSoundRemind = true;
	private static boolean isOnOffLineRemind = true;

	private static int offsetDistance = 5;
	private static int parkingOvertime = 2;
	private static int skinId = 0;
	private static float searchSize = 2f;
	private static int delayAlarmTime = 2;

	private static String pinyouContact1 = "";
	private static String pinyouContact2 = "";
	private static String shortMessageContact1 = "";
	private static String shortMessageContact2 = "";
	private static String phoneContact = "";
	/**
	 * Caches one SharedPreferences per email so repeated lookups for the same user reuse it.
	 */
	private static HashMap<String, SharedPreferences> userSharedPreferences = new HashMap<String, SharedPreferences>();

	/**
	 * Returns null for a null or empty email, so callers must check the result before use.
	 */
	public static SharedPreferenceUtils getIntance(Context mContext,
			String email) {
		if (TextUtils.isEmpty(email)) {
			return null;
		}
		if (mSharedPreferenceUtils == null) {
			mSharedPreferenceUtils = new SharedPreferenceUtils();
		}
		mPreferences = userSharedPreferences.get(email);
		if (mPreferences == null) {
			mPreferences = mContext.getSharedPreferences(email, Mode);
			userSharedPreferences.put(email, mPreferences);
		}
		mEditor = mPreferences.edit();
		return mSharedPreferenceUtils;
	}

	public boolean getKiloMeterOrMile() {
		return (Boolean) getValue(IS_KILOMETER_OR_MILE, isKiloMeterOrMile);
	}

	public void setKiloMeterOrMile(boolean isKiloMeterOrMile) {
		setValue(IS_KILOMETER_OR_MILE, isKiloMeterOrMile);
	}
	
	public boolean getShortMessageMean() {
		return (Boolean) getValue(IS_SHORT_MESSAGE_MEAN, isShortMessageMean);
	}

	public void setShortMessageMean(boolean shortMessageMean) {
		setValue(IS_SHORT_MESSAGE_MEAN, shortMessageMean);
	}

	public boolean getPhoneMean() {
		return (Boolean) getValue(IS_PHONE_MEAN, isPhoneMean);
	}

	public void setPhoneMean(boolean phoneMean) {
		setValue(IS_PHONE_MEAN, phoneMean);
	}

	public boolean getPinyouMean() {
		return (Boolean) getValue(IS_PINYOU_MEAN, isPinyouMean);
	}

	public void setPinyouMean(boolean pinyouMean) {
		setValue(IS_PINYOU_MEAN, pinyouMean);
	}
	
	public boolean getVibrateRemind() {
		return (Boolean) getValue(IS_VIBRATE_REMIND, isVibrateRemind);
	}

	public void setVibrateRemind(boolean isVibrateRemind) {
		setValue(IS_VIBRATE_REMIND, isVibrateRemind);
	}

	public boolean getSoundRemind() {
		return (Boolean) getValue(IS_SOUND_REMIND, isSoundRemind);
	}

	public void setSoundRemind(boolean isSoundRemind) {
		setValue(IS_SOUND_REMIND, isSoundRemind);
	}

	public boolean getOnOffLineRemind() {
		return (Boolean) getValue(IS_ONOFFLINE_REMIND, isOnOffLineRemind);
	}

	public void setOnOffLineRemind(boolean isOnOffLineRemind) {
		setValue(IS_ONOFFLINE_REMIND, isOnOffLineRemind);
	}

	public int getOffsetDistance() {
		return (Integer) getValue(OFFSET_DISTANCE, offsetDistance);
	}

	public void setOffsetDistance(int offsetDistance) {
		setValue(OFFSET_DISTANCE, offsetDistance);
	}

	public int getParkingOvertime() {
		return (Integer) getValue(PARKING_OVER_TIME, parkingOvertime);
	}

	public void setParkingOvertime(int parkingOvertime) {
		setValue(PARKING_OVER_TIME, parkingOvertime);
	}

	/**
	 * Returns a drawable resource id, not the stored number: stored 2 gives R.drawable.red, 3
	 * gives R.drawable.black, and 1, the default 0 or any other value gives
	 * R.drawable.bg_title_bar. A value from this getter must not be passed back to setSkinId.
	 */
	public int getSkinId() {
		int skinid = (Integer) getValue(SKIN_ID, skinId);
		switch (skinid) {
		case 1:
			return R.drawable.bg_title_bar;
		case 2:
			return R.drawable.red;
		case 3:
			return R.drawable.black;
		default:
			return R.drawable.bg_title_bar;
		}
	}

	public void setSkinId(int skinId) {
		setValue(SKIN_ID, skinId);
	}

	public float getSearchSize() {
		return (Float) getValue(SEARCH_SIZE, searchSize);
	}

	public void setSearchSize(float searchSize) {
		setValue(SEARCH_SIZE, searchSize);
	}

	public String getPinyouContact1() {
		return (String) getValue(PINYOU_CONTACT1, pinyouContact1);
	}

	public void setPinyouContact1(String pinyouContact1) {
		setValue(PINYOU_CONTACT1, pinyouContact1);
	}

	public String getPinyouContact2() {
		return (String) getValue(PINYOU_CONTACT2, pinyouContact2);
	}

	public void setPinyouContact2(String pinyouContact2) {
		setValue(PINYOU_CONTACT2, pinyouContact2);
	}

	public String getShortMessageContact1() {
		return (String) getValue(SHORT_MESSAGE_CONTACT1, shortMessageContact1);
	}

	public void setShortMessageContact1(String shortMessageContact1) {
		setValue(SHORT_MESSAGE_CONTACT1, shortMessageContact1);
	}

	public String getShortMessageContact2() {
		return (String) getValue(SHORT_MESSAGE_CONTACT2, shortMessageContact2);
	}

	public void setShortMessageContact2(String shortMessageContact2) {
		setValue(SHORT_MESSAGE_CONTACT2, shortMessageContact2);
	}

	public String getPhoneContact() {
		return (String) getValue(PHONE_CONTACT, phoneContact);
	}

	public void setPhoneContact(String phoneContact) {
		setValue(PHONE_CONTACT, phoneContact);
	}

	public int getDelayAlarmTime() {
		return (Integer) getValue(DELAY_ALARM_TIME, delayAlarmTime);
	}

	public void setDelayAlarmTime(int delayAlarmTime) {
		setValue(DELAY_ALARM_TIME, delayAlarmTime);
	}

	/**
	 * The default's runtime type picks the typed read, so an int default reads with getInt; if the
	 * stored entry has a different type, SharedPreferences throws ClassCastException rather than
	 * returning the default.
	 */
	protected static Object getValue(String key, Object value) {
		if (value instanceof Boolean) {
			return mPreferences.getBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			return mPreferences.getInt(key, (Integer) value);
		} else if (value instanceof Long) {
			return mPreferences.getLong(key, (Long) value);
		} else if (value instanceof Float) {
			return mPreferences.getFloat(key, (Float) value);
		} else if (value instanceof String) {
			return mPreferences.getString(key, (String) value);
		} else if (!(value instanceof Map)) {
			return mPreferences.getAll();
		}
		return null;
	}

	/**
	 * Each supported type is put and committed on its own, so every setter call writes to disk
	 * synchronously. A null value matches no branch and throws, so setting a contact to null fails
	 * instead of clearing it.
	 */
	protected static void setValue(String key, Object value) {
		if (value instanceof Boolean) {
			mEditor.putBoolean(key, ((Boolean) value));
			mEditor.commit();
		} else if (value instanceof Integer) {
			mEditor.putInt(key, (Integer) value);
			mEditor.commit();
		} else if (value instanceof Long) {
			mEditor.putLong(key, (Long) value);
			mEditor.commit();
		} else if (value instanceof Float) {
			mEditor.putFloat(key, (Float) value);
			mEditor.commit();
		} else if (value instanceof String) {
			mEditor.putString(key, (String) value);
			mEditor.commit();
		} else {
			throw new RuntimeException("Unsupported type");
		}
	}

}
