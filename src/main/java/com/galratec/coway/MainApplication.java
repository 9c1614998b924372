/*
 * Holds process-wide state shared by activities and services: the signed-in user's identity,
 * carpool status, cached friends keyed by string and the map manager. Fields are public and
 * mutable with no locking, so a reader sees whatever the last writer stored. Strings start empty
 * rather than null.
 */
package com.galratec.coway;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.galratec.coway.asmack.model.User;

/**
 * 全局数据：登录用户、拼车状态、好友缓存和地图管理器
 */
public class MainApplication extends Application {
	/** 服务器地址：后台、XMPP 服务器和 presence 插件都在这台主机上（系统属性 coway.host 可改） */
	public static String SERVER_HOST = System.getProperty("coway.host", "203.0.113.10");

	public BMapManager mMapManager;
	public String email = "";
	public String userName = "";
	public String cowayId = "";
	public String myPhoneNum = "";
	public int roleFlag;
	public int maxPersonNum;
	public int personNum;
	public boolean isOnLine;
	public boolean isCarpooling;
	public long stopTimes;
	public String desAddress = "";
	public ArrayList<HashMap<String, String>> codelist = new ArrayList<HashMap<String, String>>();
	public ArrayList<HashMap<String, String>> startlist = new ArrayList<HashMap<String, String>>();
	public HashMap<String, String> carpoolName = new HashMap<String, String>();
	public HashMap<String, User> contacters = new HashMap<String, User>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per process here, so code that reads mMapManager from the application, such
		// as NearbyPeopleView, finds it set after startup.
		mMapManager = new BMapManager(this);
	}
}
