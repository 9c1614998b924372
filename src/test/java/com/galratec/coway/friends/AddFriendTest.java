/*
 * Drives the add-friend flow through the real screens under Robolectric, against the roster on the
 * XMPP server. One account searches another by email, confirms the request and logs out. The other
 * account logs in, gets a toast, opens the system messages and agrees or refuses. The asker then
 * logs in again to see the outcome. The accounts take turns in one app session, so each must log
 * out before the next enters. The helpers read the roster of the connection ConnectionUtils holds,
 * so they describe whichever account is logged in. A second Smack client from otherClient shows
 * the other side's roster and is always disconnected in finally.
 */
package com.galratec.coway.friends;

import static com.galratec.coway.TestSupport.otherClient;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.TestSupport;
import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.friends.Friends.Account;
import com.galratec.coway.ui.friends.FriendPageView;
import com.galratec.coway.ui.friends.SearchFriendsActivity;
import com.galratec.coway.ui.friends.SysMsgActivity;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Searching an account, asking it for friendship, and its answer in the system messages. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {

	@Rule
	public final Friends.Session session = new Friends.Session();

	private static Roster roster() {
		return ConnectionUtils.getConnection().getRoster();
	}

	/**
	 * Null when the logged-in account's roster has no entry for the friend, otherwise the entry's
	 * subscription type. The tests wait on none (asked, not yet accepted), from and both, and
	 * expect null after a refusal.
	 */
	private static ItemType subscription(Account friend) {
		RosterEntry entry = roster().getEntry(friend.jid());
		return entry == null ? null : entry.getType();
	}

	/** The friends page's "add friend" button opens the search screen. */
	private static Activity searchScreen(CowayActivity main) {
		((FriendPageView) main.findViewById(R.id.friends)).getFriendsView().findViewById(R.id.add_friend).performClick();
		// Robolectric records started intents instead of launching them; this takes the next one
		// off the queue, so a later call only sees newer starts.
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchFriendsActivity.class.getName(), search.getComponent().getClassName());
		return Friends.open(SearchFriendsActivity.class, search);
	}

	private static void search(Activity screen, String key) {
		((EditText) screen.findViewById(R.id.searchlocal)).setText(key);
		screen.findViewById(R.id.search_friend).performClick();
	}

	/** The system messages as the conversation tab's system-message row opens them. */
	private static Activity systemMessages(CowayActivity main) throws Exception {
		FriendPageView page = (FriendPageView) main.findViewById(R.id.friends);
		page.findViewById(R.id.conversation).performClick();
		ListView conversations = (ListView) page.getConversationView().findViewById(R.id.conversation_list);
		// The conversation list fills asynchronously. A freshly entered account with no chats yet
		// is expected to show exactly one row, the system-message row.
		waitFor(() -> conversations.getChildCount() == 1);
		assertEquals(main.getString(R.string.sysmsg), ((TextView) conversations.getChildAt(0).findViewById(R.id.name)).getText().toString());
		conversations.performItemClick(conversations.getChildAt(0), 0, 0);
		Intent sysmsg = shadowOf(main).getNextStartedActivity();
		assertEquals(SysMsgActivity.class.getName(), sysmsg.getComponent().getClassName());
		return Friends.open(SysMsgActivity.class, sysmsg);
	}

	/** Opens the one request of the system messages and presses agree or refuse. */
	private static void answer(Activity sysmsg, Account from, int button) throws Exception {
		ListView requests = (ListView) sysmsg.findViewById(R.id.sysmsg_list);
		// The helper assumes exactly one pending request. It waits because the list is filled
		// after the screen opens.
		waitFor(() -> requests.getChildCount() == 1);
		assertEquals(from.name, ((TextView) requests.getChildAt(0).findViewById(R.id.name)).getText().toString());
		requests.performItemClick(requests.getChildAt(0), 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog shows the asker's email with "@", while the account keeps it with "$" in that
		// place.
		assertEquals(from.email.replace("$", "@"), ((TextView) dialog.findViewById(R.id.email)).getText().toString());
		dialog.findViewById(button).performClick();
		// Answering removes the request; getCount reads the adapter, not only the drawn children,
		// so zero means the request is gone from the data.
		waitFor(() -> requests.getCount() == 0);
	}

	@Test
	public void aSearchedAccountIsAskedAndAgreesInItsSystemMessages() throws Exception {
		Account a = Friends.register("fa", "阿戊", 0), b = Friends.register("fb", "阿己", 1);
		CowayActivity main = Friends.enter(a);
		Activity screen = searchScreen(main);
		// The search key is the other account's email in the form a user would type, with "@".
		search(screen, b.email.replace("$", "@"));
		ListView found = (ListView) screen.findViewById(R.id.friends_list);
		waitFor(() -> found.getChildCount() == 1);
		assertEquals(b.name, ((TextView) found.getChildAt(0).findViewById(R.id.name)).getText().toString());
		found.getChildAt(0).findViewById(R.id.add_icon).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message is the add_sombody_as_friends string formatted with the found
		// account's name.
		assertEquals(main.getString(R.string.add_sombody_as_friends, b.name), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After sending, the asker's roster holds the other account with subscription none, and
		// the app's contacters map already has its jid.
		waitFor(() -> subscription(b) == ItemType.none && main.mApplication.contacters.containsKey(b.jid()));
		// Logging out frees the single app session so the other account can enter in it.
		Friends.logOut();

		// the other account, online later, finds the request among its system messages and agrees
		CowayActivity bMain = Friends.enter(b);
		// The request reaches b when b comes online and is announced by a toast: the asker's name,
		// a space, the ask_for_friend string and a full-width exclamation mark.
		waitFor(() -> (a.name + " " + bMain.getString(R.string.ask_for_friend) + "！").equals(ShadowToast.getTextOfLatestToast()));
		answer(systemMessages(bMain), a, R.id.agree);
		// Agreeing gives a the subscription from in b's roster. The state only becomes both after
		// the asker completes the exchange.
		waitFor(() -> subscription(a) == ItemType.from);
		Friends.logOut();

		// the asker, online again, completes the friendship and lists the new friend
		CowayActivity again = Friends.enter(a);
		ExpandableListView list = ((FriendPageView) again.findViewById(R.id.friends)).getFriendsView().mListView;
		// Back as the asker, the subscription reaches both, and the first group of the list (index
		// 0) holds exactly the one new friend.
		waitFor(() -> subscription(b) == ItemType.both && list.getExpandableListAdapter().getChildrenCount(0) == 1);
		// The friend's own client confirms the friendship is mutual from its side as well.
		XMPPConnection other = otherClient(b.email);
		try {
			assertEquals(ItemType.both, other.getRoster().getEntry(a.jid()).getType());
		} finally {
			TestSupport.disconnect(other);
		}
	}

	@Test
	public void aRefusedRequestLeavesBothRostersAsTheyWere() throws Exception {
		Account a = Friends.register("fc", "阿庚", 0), b = Friends.register("fd", "阿辛", 0);
		XMPPConnection asker = otherClient(a.email);
		// The request is sent straight from a Smack client of the asker, with no app screen
		// involved.
		Friends.send(asker, Presence.Type.subscribe, b.jid());
		// Waiting for the asker's own pending entry before disconnecting ensures the request is on
		// the server when b logs in.
		waitFor(() -> asker.getRoster().getEntry(b.jid()) != null);
		TestSupport.disconnect(asker);

		CowayActivity main = Friends.enter(b);
		waitFor(() -> (a.name + " " + main.getString(R.string.ask_for_friend) + "！").equals(ShadowToast.getTextOfLatestToast()));
		// The system messages are opened straight from an intent carrying b's email as the extra,
		// not through the conversation tab.
		Activity sysmsg = Friends.open(SysMsgActivity.class, new Intent(main, SysMsgActivity.class)
				.putExtra("email", b.email));
		answer(sysmsg, a, R.id.refuse);
		// A refusal makes no roster change that could be waited for, so a fixed pause gives the
		// reply time to settle before checking that b still has no entry for a.
		Thread.sleep(500);
		// The condition holds at once, so this only gives waitFor one round of whatever it does
		// besides checking.
		waitFor(() -> true);
		assertNull(subscription(a));
		Friends.logOut();

		CowayActivity asking = Friends.enter(a);
		ExpandableListView list = ((FriendPageView) asking.findViewById(R.id.friends)).getFriendsView().mListView;
		// The refusal toast names the refusing account by its email with "@".
		String refused = b.email.replace("$", "@") + " 拒绝了你的添加好友请求！";
		// the toast is posted from the packet thread: it may show only at the looper's next round after the roster changed
		waitFor(() -> subscription(b) == null && !ConnectionUtils.getConnection().getRoster().contains(b.jid())
				&& refused.equals(ShadowToast.getTextOfLatestToast()));
		// The refused account must not be listed in the default group either.
		waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 0);
	}

	@Test
	public void aSearchThatFindsNobodyListsNobody() throws Exception {
		Account a = Friends.register("fe", "阿壬", 0);
		CowayActivity main = Friends.enter(a);
		Activity screen = searchScreen(main);
		ListView found = (ListView) screen.findViewById(R.id.friends_list);
		// nobody has this name; the own account is no answer either
		for (String key : new String[] { "无此人" + a.email, a.email.replace("$", "@") }) {
			// Counting toasts before each search lets the wait notice a new toast even when its
			// text repeats the previous one.
			int toasts = ShadowToast.shownToastCount();
			search(screen, key);
			waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals("搜索好友失败！", ShadowToast.getTextOfLatestToast());
			// The result list stays empty after each failed search.
			assertEquals(0, found.getCount());
		}
	}
}
