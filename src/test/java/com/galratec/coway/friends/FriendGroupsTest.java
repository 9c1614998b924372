/*
 * Exercises friend groups through the friends page's long-press menus on a friend or a group
 * header. By index, the entries add a group, move a friend, rename or delete a group, or delete a
 * friend. Each step is checked both in the roster of the app's connection and in the expandable
 * list, which refreshes after the roster, so most checks wait on both. The helpers find rows by
 * their shown text after expanding every group, then answer the dialogs in order: the menu, then a
 * list of groups or a name field. The second test checks that the default group's name and a blank
 * name leave the roster unchanged.
 */
package com.galratec.coway.friends;

import static com.galratec.coway.TestSupport.otherClient;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.TestSupport;
import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.friends.Friends.Account;
import com.galratec.coway.ui.friends.FriendPageView;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Friend groups from the friends page's long-press menus, and the group names they refuse. */
@RunWith(RobolectricTestRunner.class)
public class FriendGroupsTest {

	@Rule
	public final Friends.Session session = new Friends.Session();

	/** The friends list of the main screen once it shows the given number of groups. */
	private static ExpandableListView friendsList(CowayActivity main, int groups) throws Exception {
		ExpandableListView list = ((FriendPageView) main.findViewById(R.id.friends)).getFriendsView().mListView;
		// The wait ends when the adapter shows the given number of groups, for example 2 once a
		// group has been added beside the default one.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == groups);
		return list;
	}

	/** The shown row (group header or friend) with that title or name; a group is opened with a tap first. */
	private static View row(ExpandableListView list, String text) throws Exception {
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			// Only collapsed groups are tapped, since a tap on an open header would close it again
			// and hide its friends.
			if (!list.isGroupExpanded(i)) {
				// The group's flat position is its index among the shown rows, so it picks the
				// header's child view.
				int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
				list.performItemClick(list.getChildAt(flat), flat, i);
			}
		}
		// The one-element array lets the lambda hand back the row it found, because captured
		// locals must be effectively final.
		View[] found = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				View v = list.getChildAt(i);
				// Group headers carry a title view and friend rows a name view, so the text of
				// whichever is present is compared.
				TextView t = (TextView) v.findViewById(v.findViewById(R.id.title) != null ? R.id.title : R.id.name);
				if (t != null && text.equals(t.getText().toString())) {
					found[0] = v;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Long-presses a row and picks an entry of the menu it opens. */
	private static void menu(ExpandableListView list, String text, int item) throws Exception {
		// performLongClick returns true only when a long-click listener handled the press, so this
		// shows the row has a menu.
		assertTrue(row(list, text).performLongClick());
		// The menu entry is picked by index; the comments beside the callers name each index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		waitFor(() -> true);
	}

	/** Moves a friend with the long-press menu's 移动分组 into the group at that place of the list. */
	private static void move(ExpandableListView list, Account friend, int group) throws Exception {
		// Entry 1 of a friend's menu opens a second list of groups. Index 0 there is the default
		// group, and 1 the first one added after it.
		menu(list, friend.name, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(group);
	}

	/** Types a group name into the dialog the menu opened and presses OK. */
	private static void name(String text) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the EditText for the name.
		EditText edit = (EditText) shadowOf(dialog).getView();
		edit.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	private static Roster roster() {
		return ConnectionUtils.getConnection().getRoster();
	}

	private static boolean inGroup(Account friend, String group) {
		RosterGroup g = roster().getGroup(group);
		// False when the group does not exist at all.
		return g != null && g.contains(friend.jid());
	}

	@Test
	public void groupsAreMadeMovedRenamedAndRemovedFromTheLongPressMenus() throws Exception {
		Account a = Friends.register("ga", "阿甲", 0), b = Friends.register("gb", "阿乙", 1);
		Friends.befriend(a, b);
		CowayActivity main = Friends.enter(a);
		ExpandableListView list = friendsList(main, 1);
		waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
		TextView header = (TextView) row(list, main.getString(R.string.my_friends_group)).findViewById(R.id.num);
		// The default group's header shows [0/1] while its one friend is offline.
		assertEquals("[0/1]", header.getText().toString());
		// an offline friend is greyed
		assertEquals(Color.GRAY, ((TextView) row(list, b.name).findViewById(R.id.name)).getCurrentTextColor());
		// online, not
		XMPPConnection bOnline = otherClient(b.email);
		try {
			// Once the friend's own client is online, the row's name turns black.
			waitFor(() -> ((TextView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list)
					.findViewById(R.id.name)).getCurrentTextColor() == Color.BLACK);
		} finally {
			TestSupport.disconnect(bOnline);
		}

		menu(list, b.name, 2); // 添加分组
		name("同事");
		// A group made from a friend's menu starts out holding that friend.
		waitFor(() -> roster().getGroup("同事") != null && roster().getGroup("同事").getEntryCount() == 1);
		friendsList(main, 2);

		move(list, b, 1);
		waitFor(() -> inGroup(b, "同事") && list.getExpandableListAdapter().getChildrenCount(1) == 1);
		// out again: the friend leaves the group, not the hidden system user listed there before him
		move(list, b, 0);
		waitFor(() -> roster().getEntry(b.jid()).getGroups().isEmpty() && list.getExpandableListAdapter().getChildrenCount(0) == 1);
		move(list, b, 1);
		waitFor(() -> inGroup(b, "同事") && list.getExpandableListAdapter().getChildrenCount(1) == 1);

		menu(list, "同事", 0); // 重命名分组
		name("朋友");
		// After the rename, the friend is in the new group and the old group no longer exists in
		// the roster.
		waitFor(() -> inGroup(b, "朋友") && roster().getGroup("同事") == null);
		// the list refreshes once per moved entry (after its card is fetched), so it may still show 同事 beside 朋友
		row(list, "朋友");
		friendsList(main, 2);

		menu(list, "朋友", 1); // 删除分组
		// Deleting the group keeps the friend and leaves it with no groups.
		waitFor(() -> roster().getGroup("朋友") == null && roster().getEntry(b.jid()).getGroups().isEmpty());
		friendsList(main, 1);

		menu(list, b.name, 0); // 删除好友
		// Deleting the friend removes the roster entry and empties the default group.
		waitFor(() -> roster().getEntry(b.jid()) == null && list.getExpandableListAdapter().getChildrenCount(0) == 0);
	}

	@Test
	public void theDefaultGroupsNameIsRefusedAndAnEmptyNameChangesNothing() throws Exception {
		Account a = Friends.register("gc", "阿丙", 0), b = Friends.register("gd", "阿丁", 0);
		Friends.befriend(a, b);
		// The friend is placed in a group before login, so the list starts with two groups.
		Friends.putInGroup(a, b, "同学");
		CowayActivity main = Friends.enter(a);
		ExpandableListView list = friendsList(main, 2);
		String myFriends = main.getString(R.string.my_friends_group);
		String exists = main.getString(R.string.group_exist);

		menu(list, b.name, 2); // 添加分组
		name(myFriends);
		// Adding a group named like the default one is refused with the group_exist toast.
		assertEquals(exists, ShadowToast.getTextOfLatestToast());
		menu(list, "同学", 0); // 重命名分组
		name(myFriends);
		// The rename to the default name shows the second toast.
		assertEquals(2, ShadowToast.shownToastCount());
		menu(list, "同学", 0);
		name("  ");
		// A name of blanks changes nothing and adds no toast, so the count stays at 2.
		assertEquals(2, ShadowToast.shownToastCount());

		// Refused names make no change that could be waited for, so a fixed pause lets any stray
		// update arrive before the roster is checked.
		Thread.sleep(1000);
		waitFor(() -> true);
		// The roster still has only the one group, holding the friend, and no group with the
		// default name.
		assertEquals(1, roster().getGroups().size());
		assertTrue(inGroup(b, "同学"));
		assertNull(roster().getGroup(myFriends));
		// The list still shows the default group and the one added before login.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
	}
}
