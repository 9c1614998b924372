/*
 * Keeps chat state in static fields shared by the whole process: a pool of received messages and a
 * list of chat JIDs. getMessages filters the pool by the sender's sub-JID. getCarpoolsList uses it
 * to keep only the chats whose every pooled message starts with the carpool promise prefix.
 */
package com.galratec.coway.asmack.manager;

import com.galratec.coway.asmack.model.IMMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**我的会话管理器。
 *
 */
public class MChatsManager {
	public static ArrayList<IMMessage> message_pool = new ArrayList<IMMessage>();
	public static Map<String,String> chatThreads = new HashMap<String,String>();
	public static Map<String,String> chatsNumbers = new HashMap<String,String>();
	public static ArrayList<String> chatsList = new ArrayList<String>();
	
	/**
	 * Scans the whole pool on each call and keeps pool order; a null JID gives an empty list.
	 */
	public static ArrayList<IMMessage> getMessages(String subJid) {
		ArrayList<IMMessage> messages = new ArrayList<IMMessage>();
		if (subJid == null) return messages;
		int i = 0;
		for (i = 0; i < message_pool.size(); i++) {
			IMMessage imMessage = message_pool.get(i);
			if (subJid.equals(imMessage.getFromSubJid())) {
				messages.add(imMessage);
			}
		}
		
		return messages;
	}
	
	/**
	 * Returns a copy, so callers can change it without affecting chatsList.
	 */
	public static ArrayList<String> getChatsList() {
		ArrayList<String> chats = new ArrayList<String>();
		if (chatsList == null) return chats;
		
		int i = 0;
		for (i = 0; i < chatsList.size(); i++) {
			String chat = chatsList.get(i);
			chats.add(chat);
		}
		return chats;
	}
	
	/**只有全部消息都是拼车承诺的会话才算拼车会话。
	 */
	public static ArrayList<String> getCarpoolsList() {
		ArrayList<String> carpools = new ArrayList<String>();
		
		int i = 0;
		for (i = 0; i < chatsList.size(); i++) {
			String chat = chatsList.get(i);
			ArrayList<IMMessage> messages = MChatsManager.getMessages(chat);
			int j = 0;
			// isCarpool becomes true only at the last message, so a chat with no pooled messages
			// is not counted. For example, [promise, text] breaks on the second message and stays
			// false, while [promise, promise] is set true at index 1.
			boolean isCarpool = false;
			
			for (j = 0; j < messages.size(); j++) {
				if (!messages.get(j).getContent().startsWith("coway.carpool.promise")) {
					isCarpool = false;
					break;
				}
				
				if (j == messages.size() - 1) {
					if (!messages.get(j).getContent().startsWith("coway.carpool.promise")) {
						isCarpool = false;
					} else {
						isCarpool = true;
					}
				}
			}
			
			if (isCarpool) {
				carpools.add(chat);
			}
		}
		return carpools;
	}
}
