/*
 * Builds and edits the contact list of an XMPP chat client on Android. Entries from a Smack Roster
 * are matched by JID against the contacters map shared on MainApplication. Only users found in
 * that map appear in the returned groups, and each group lists online users before offline ones.
 * getGroups puts the ungrouped friends group first, then one group per roster group. The group
 * edit methods make their roster calls on a new thread and only print failures, so callers get no
 * result or error back.
 */
package com.galratec.coway.asmack.manager;

import android.content.Context;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.asmack.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

public class ContacterManager {
	public static Map<String,Presence.Type> addFlag = new HashMap<String,Presence.Type>();
	
	/**
	 * Each field is read with getString, so any missing key throws JSONException and no partly
	 * filled User is returned; the avatar is taken as a string from the photoByteArrayStr key.
	 */
	public static User getUser(JSONObject jObject) throws JSONException {
		User user = new User();
		user.setJID(jObject.getString("jid"));
		user.setUserName(jObject.getString("username"));
		user.setAvatar(jObject.getString("photoByteArrayStr"));
		user.setSex(jObject.getString("sex"));
		user.setSignature(jObject.getString("signature"));
		return user;
	}
	
	/**
	 * Fills the given user in place and returns that same object; only the JID and the available
	 * flag are set, and all other fields keep their old values.
	 */
	public static User transEntryToUser(User user,RosterEntry entry,Roster roster) {
		user.setJID(entry.getUser());
		Presence presence = roster.getPresence(entry.getUser());
		user.setAvailable(presence.isAvailable());
		return user;
	}
	
	/**
	 * Creates the shared map on first use so later readers do not find it null. The returned list
	 * is new, so adding to or removing from it leaves the map unchanged, but it holds the same
	 * User objects. Its order follows HashMap key iteration, which is not fixed.
	 */
	public static ArrayList<User> getContacterList(MainApplication mApplication) {
		if (mApplication.contacters == null) {
			mApplication.contacters = new HashMap<String, User>();
		}
		
		ArrayList<User> userList = new ArrayList<User>();
		
		for (String key : mApplication.contacters.keySet()) {
			userList.add(mApplication.contacters.get(key));
		}
		
		return userList;
	}
	
	/**
	 * Takes the roster's unfiled entries whose JID is in contacters and puts online users first,
	 * each part in roster order: unfiled A offline, B online and C not in the map give [B, A].
	 * Each matched user's available flag is updated as a side effect. The group name comes from
	 * the my_friends_group string resource.
	 */
	public static MRosterGroup getNoGroupUserList(Context context,Roster roster) {
		MainApplication mApplication = (MainApplication)context.getApplicationContext();
		ArrayList<User> groupUsers = new ArrayList<User>();
		// When the map is empty the group is still returned, with an empty user list.
		if (mApplication.contacters.size() > 0) {	
			ArrayList<User> groupUsersIsAvailable = new ArrayList<User>();
			ArrayList<User> groupUsersUnAvailable = new ArrayList<User>();
			for (RosterEntry entry : roster.getUnfiledEntries()) {
				User user = mApplication.contacters.get(entry.getUser());
				if(user!=null){
					Presence presence = roster.getPresence(entry.getUser());
					user.setAvailable(presence.isAvailable());
					if (presence.isAvailable()) {
						groupUsersIsAvailable.add(mApplication.contacters.get(entry.getUser()));
					} else {
						groupUsersUnAvailable.add(mApplication.contacters.get(entry.getUser()));
					}
				}
			}
			groupUsers.addAll(groupUsersIsAvailable);
			groupUsers.addAll(groupUsersUnAvailable);
		}
		
		String strMyFriend = context.getResources().getString(R.string.my_friends_group);
		
		MRosterGroup noGroup = new MRosterGroup(strMyFriend,groupUsers);
		return noGroup;
	}
	
	/**获取所有联系人。
	 * @param context
	 * @param roster
	 */
	public static ArrayList<MRosterGroup> getGroups(Context context,Roster roster) {
		MainApplication mApplication = (MainApplication)context.getApplicationContext();
		if (mApplication.contacters == null) {
			mApplication.contacters = new HashMap<String, User>();
		}
		
		ArrayList<MRosterGroup> groups = new ArrayList<MRosterGroup>();
		// The ungrouped list is added first, even when empty, so index 0 of the result is always
		// that group.
		groups.add(getNoGroupUserList(context, roster));
		
		// Either early return gives a one-element list holding only the ungrouped group.
		if (mApplication.contacters.size() <= 0) {	
			return groups;
		}	
		
		if (roster.getGroups().size() <= 0) {
			return groups;
		}
		
		// Each roster group is built the same way as the ungrouped one. A group is still added
		// when none of its entries are in contacters, giving a count of 0. A user in two roster
		// groups appears in both.
		for (RosterGroup rosterGroup : roster.getGroups()) {
			ArrayList<User> groupUsers = new ArrayList<User>();
			ArrayList<User> groupUsersIsAvailable = new ArrayList<User>();
			ArrayList<User> groupUsersUnAvailable = new ArrayList<User>();
			
			for (RosterEntry entry : rosterGroup.getEntries()) {
				User user = mApplication.contacters.get(entry.getUser());
				
				if(user!=null){
					Presence presence = roster.getPresence(entry.getUser());
					user.setAvailable(presence.isAvailable());
					
					if (presence.isAvailable()) {
						groupUsersIsAvailable.add(mApplication.contacters.get(entry.getUser()));
					} else {
						groupUsersUnAvailable.add(mApplication.contacters.get(entry.getUser()));
					}
				}
			}

			groupUsers.addAll(groupUsersIsAvailable);
			groupUsers.addAll(groupUsersUnAvailable);
			groups.add(new MRosterGroup(rosterGroup.getName(),groupUsers));
		}
		return groups;
	}
      
	/**给联系人起备注。 
	 * @param user
	 * @param nickname
	 */
	public static void setNickname(User user,String nickname, final XMPPConnection connection) {
		// Unlike the group methods, this runs on the calling thread and changes the roster entry's
		// name directly.
		final Roster roster = connection.getRoster();
		RosterEntry entry = roster.getEntry(user.getJID());
		entry.setName(nickname);
	}
	
	/**把某联系人添加到组。
	 * @param user
	 * @param groupName
	 */
	public static void addUserToGroup(final User user,final String groupName, final XMPPConnection connection) {
		// A null group name or user does nothing. Otherwise the work runs on a new thread, so this
		// returns before the server call finishes, and any exception is only printed.
		if ((groupName != null) && (user!=null)) {
			new Thread() {
				public void run() {
					final Roster roster =connection.getRoster() ;
					RosterGroup group = roster.getGroup(groupName);
					RosterEntry entry = roster.getEntry(user.getJID());				
					try {						
						
						if (group != null) {
							if (entry != null) {
								group.addEntry(entry);
							}
						} else {
							// A missing group is created first; if the entry is also missing, the
							// new group stays empty.
							group = roster.createGroup(groupName);

							if (entry != null) {
								group.addEntry(entry);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	/**把某联系人从一个组转移到另一个组。
	 * @param user
	 * @param oldGroupName
	 * @param newGroupName
	 */
	public static void removeUserFromGroupToGroup(final User user,final String oldGroupName,final String newGroupName, final XMPPConnection connection) {
		// The contact is added to the new group before being removed from the old one. If the
		// removal fails, the contact ends up in both groups rather than in neither.
		if ((oldGroupName != null && newGroupName != null) && user!=null) {
			new Thread() {
				public void run() {
					final Roster roster = connection.getRoster() ;
					RosterGroup newgroup = roster.getGroup(newGroupName);
					RosterEntry newentry = roster.getEntry(user.getJID());				
					try {						
						
						if (newgroup != null) {
							if (newentry != null) {
								newgroup.addEntry(newentry);
							}
						} else {
							newgroup = roster.createGroup(newGroupName);

							if (newentry != null) {
								newgroup.addEntry(newentry);
							}
						}
						// If no group named oldGroupName exists, only the add takes place.
						RosterGroup oldgroup = roster.getGroup(oldGroupName);
						
						if (oldgroup != null) {
							try {
								RosterEntry oldentry = roster.getEntry(user.getJID());
								if (oldentry != null) {
									oldgroup.removeEntry(oldentry);
								}
							} catch (XMPPException e) {
								e.printStackTrace();
							}
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
    
	/**把某联系人从组里删除。
	 * @param user
	 * @param groupName
	 */
	public static void removeUserFromGroup(final User user,final String groupName, final XMPPConnection connection) {
		// Only removes: a missing group or entry is skipped without error, and failures are
		// printed on the worker thread.
		if (groupName != null && user!=null) {
			
			new Thread() {
				public void run() {
					final Roster roster =connection.getRoster() ;
					RosterGroup group = roster.getGroup(groupName);
					if (group != null) {
						try {
							RosterEntry entry = roster.getEntry(user.getJID());
							if (entry != null) {
								group.removeEntry(entry);
							}
						} catch (XMPPException e) {
							e.printStackTrace();
						}
					} 
				}
			}.start();
		}
	}
	
	/**
	 * One display group: a name and the users in it. The list passed in is stored as given, not
	 * copied, and getCount treats a null list as zero.
	 */
	public static class MRosterGroup {
		private String name;
		private ArrayList<User> users;

		public MRosterGroup(String name, ArrayList<User> users) {
			this.name = name;
			this.users = users;
		}
		
		public int getCount() {
			return (users!=null)?users.size():0;
		}
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public ArrayList<User> getUsers() {
			return users;
		}

		public void setUsers(ArrayList<User> users) {
			this.users = users;
		}
	}
}
