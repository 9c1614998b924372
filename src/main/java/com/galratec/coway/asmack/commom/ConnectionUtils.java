/*
 * Keeps one lazily built XMPP connection for the whole app and hands it out from a synchronized
 * getter, so concurrent callers never build two at once. A fresh connection object is made
 * whenever the old one is missing or not connected. Connect failures are only logged.
 */
package com.galratec.coway.asmack.commom;

import com.galratec.coway.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 全应用共用的一个 XMPP 连接。断开（disconnect）时 Smack 清掉了这个对象上的所有监听器，连 ChatManager 自己的也在内，
 * 再连上也收不到会话了，所以断开后换一个新的连接；ContactService 每次登录后重新创建，把监听器挂到新连接上。
 */
public class ConnectionUtils {
	private static final int SERVER_PORT = 5222;
	private static final String SERVICE_NAME = "203.0.113.10";
	private static XMPPConnection connection;

	/**
	 * 取得连接；未连接时先尝试连接，连接失败也返回这个未连接的对象（调用者用 isConnected 判断）。
	 */
	public static synchronized XMPPConnection getConnection() {
		if (connection == null || !connection.isConnected()) {
			ConnectionConfiguration config = new ConnectionConfiguration(
					MainApplication.SERVER_HOST, SERVER_PORT, SERVICE_NAME);
			// 不用 TLS，直接 SASL PLAIN
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setSASLAuthenticationEnabled(true);
			// Registers PLAIN globally with SASLAuthentication, so the setting applies to every
			// connection the process builds.
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);
			// 好友请求由 ContactService 交给用户处理，不自动同意
			Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
			// 登录时不上线：离线期间的好友请求和消息要等 ContactService 监听后再收（由它发出席）
			config.setSendPresence(false);
			connection = new XMPPConnection(config);
		}
		if (!connection.isConnected()) {
			try {
				connection.connect();
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		return connection;
	}

	/**
	 * 当前时间，按文本排序即按时间排序
	 */
	public static String getStringTime() {
		// Creates a new SimpleDateFormat on each call, since that class is not thread-safe. The
		// time is local.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
