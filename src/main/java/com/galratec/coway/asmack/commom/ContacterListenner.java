package com.galratec.coway.asmack.commom;

import com.galratec.coway.asmack.model.User;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * AContacterActivity drives the receive callbacks from roster, presence, subscription and chat
 * broadcasts; the remaining methods are operations an implementer performs. User arguments come
 * from the "coway_user" extra and may be null. subscripUserReceive gets only the requester's jid
 * string.
 */
public interface ContacterListenner {

	/**
	 * Called on every resume and after each new chat. It is always handed the same list instance
	 * the activity keeps appending to.
	 */
	public void refreshChatsList(ArrayList<String> chatsList);

	/**
	 * 新增对话消息
	 * 
	 * @param chatWith
	 *            对话对象
	 */
	public void newChatTips(String chatWith);

	/**
	 * 创建联系人
	 * 
	 * @param jid
	 *            用户jid
	 * @param alias
	 *            用户别名
	 * @param group
	 *            分组名称
	 */
	public void createSubscriber(final String jid, final String alias,
			final String[] group) throws XMPPException;

	/**
	 * 发送联系人请求操作
	 * 
	 * @param presenceType
	 *            操作类型 可以概括为：subscribe(接受请求)、subscribed等等 参考{@link Presence.Type}
	 * @param to
	 *            需要接受操作的联系人jid
	 */
	public void sendSubscribe(Presence.Type presenceType, String to);

	/**
	 * 删除联系人
	 */
	public void removeSubscriber(final String jid) throws XMPPException;

	/**
	 * 有用户请求添加
	 * 
	 * @param rosterEntryJid
	 *            请求添加的用户jid
	 */
	public void subscripUserReceive(String rosterEntryJid);

	/**
	 * 有用户请求创建
	 * 
	 * @param user
	 *            创建的用户信息项
	 */
	public void addUserReceive(User user);

	/**
	 * 有用户请求删除
	 * 
	 * @param user
	 *            删除的用户的信息
	 */
	public void deleteUserReceive(User user);

	/**
	 * 用户请求改变在线状态时的通知信息
	 */
	public void changePresenceReceive(User user);

	/**
	 * 用户在请求更新的操作通知信息
	 */
	public void updateUserReceive(User user);

	/**
	 * 修改用户在某个群组中的昵称
	 * 
	 * @param user
	 *            修改从用户的信息
	 * @param groupName
	 *            用户隶属的群组
	 */
	public void setNickname(User user, String groupName);

	/**
	 * 把用户添加进某个组中
	 * 
	 * @param user
	 *            需要添加用户项
	 * @param groupName
	 *            需要添加进的组名
	 */
	public void addUserToGroup(User user, final String groupName);

	/**
	 * 把用户从所有组中移除，然后加入一个组中
	 * 
	 * @param user
	 *            需要添加的用户项
	 * @param fromGroupName
	 *            当前所在组
	 * @param toGroupName
	 *            需要移出到的组
	 */
	public void removeUserFromGroupToGroup(User user, String fromGroupName,
			String toGroupName);

	/**
	 * 在某个组中移除用户
	 * 
	 * @param user
	 *            需要移除的用户
	 * @param groupName
	 *            移除的组名
	 */
	public void removeUserFromGroup(User user, String groupName);

	/**
	 * 发起创建群组请求
	 * 
	 * @param name
	 *            群组名
	 */
	public void createGroup(String name);

	/**
	 * 更新群组名称
	 * 
	 * @param fromName
	 *            更新自的名称
	 * @param toName
	 *            更新至的名称
	 */
	public void updateGroupName(String fromName, String toName);
}
