/*
 * Reads this app's own version code and name from the package manager, and fetches text from a URL
 * through AboutCowayActivity.
 */
package com.galratec.coway.ui.other;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 版本更新工具：本机版本号、版本名以及读取服务器上的版本信息
 */
public class UpdateAPK {

	/**
	 * 本机的版本号，与服务器的versionCode比较
	 */
	public static int getVerCode(Context context) {
		// This stays -1 when the package cannot be found, which is lower than any real version
		// code.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}

	/**
	 * 本机的版本名
	 */
	public static String getVerName(Context context) {
		// This is returned unchanged when the package lookup fails.
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}

	/**
	 * 读取url的内容，出错时返回connectTimeout、readTimeout或otherException
	 */
	public static String getContent(String url) throws Exception {
		// Delegates directly, so the error strings and thrown exceptions are those of
		// AboutCowayActivity.getContent.
		return AboutCowayActivity.getContent(url);
	}
}
