/*
 * Checks the conversation tab after the account has been offline. While it is away, a friend's
 * chat message and a stranger's request arrive, and afterwards they show as two rows under a
 * single "today" header. From the chat row the test opens the chat, then its history, deletes the
 * history through a confirm dialog and checks the database. Next it deletes one conversation by a
 * long press and clears the rest with the right button, checking that the conversation table is
 * empty. The confirm and hold helpers drive dialogs and touch events whose posted work runs on
 * Robolectric's main looper.
 */
package com.galratec.coway.friends;

import static com.galratec.coway.TestSupport.otherClient;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.TestSupport;
import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.friends.Friends.Account;
import com.galratec.coway.ui.friends.ChatActivity;
import com.galratec.coway.ui.friends.ChatHistoryActivity;
import com.galratec.coway.ui.friends.FriendPageView;

import java.time.Duration;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The conversation tab (recent chats and system messages), a chat's history, and clearing both. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

	@Rule
	public final Friends.Session session = new Friends.Session();

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void confirm() throws Exception {
		// Presses OK on the newest alert dialog. The wait after it gives the posted work a round
		// before the caller checks the lists.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	/** A finger held on the list's row past the long-press time, then lifted. */
	private static void hold(ListView list, View row) {
		// The down and up events share one downTime, as a single gesture must.
		long down = SystemClock.uptimeMillis();
		// The touch point is the row's centre in list coordinates: half its width across, and its
		// top plus half its height down.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling the main looper for a second runs past Android's long-press timeout, so the
		// long-press callback fires while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void conversationsListChatsAndRequestsAndHistoryIsReadAndCleared() throws Exception {
		Account a = Friends.register("va", "阿寅", 0), b = Friends.register("vb", "阿卯", 1), c = Friends.register("vc", "阿辰", 0);
		Friends.befriend(a, b);
		// while the app is away, a friend writes and another account asks for friendship
		XMPPConnection friend = otherClient(b.email), stranger = otherClient(c.email);
		try {
			Message message = new Message();
			message.setProperty("immessage.time", ConnectionUtils.getStringTime());
			message.setBody("晚上见/微笑");
			friend.getChatManager().createChat(a.jid(), null).sendMessage(message);
			// The stranger is not a friend, so its subscribe request becomes a system message.
			Friends.send(stranger, Presence.Type.subscribe, a.jid());
			Thread.sleep(500);
		} finally {
			TestSupport.disconnect(friend);
			TestSupport.disconnect(stranger);
		}

		CowayActivity main = Friends.enter(a);
		FriendPageView page = (FriendPageView) main.findViewById(R.id.friends);
		page.findViewById(R.id.conversation).performClick();
		ListView conversations = (ListView) page.getConversationView().findViewById(R.id.conversation_list);
		// the chat's row is written before its message is stored: the list is read once it shows the message
		waitFor(() -> conversations.getCount() == 2 && conversations.getChildCount() == 2
				&& ("晚上见/微笑".equals(text(conversations.getChildAt(0), R.id.signature))
						|| "晚上见/微笑".equals(text(conversations.getChildAt(1), R.id.signature))));
		// both under one "today" header, shown above the first row only
		int chatAt = text(conversations.getChildAt(0), R.id.name).equals(b.name) ? 0 : 1;
		View request = conversations.getChildAt(1 - chatAt), chat = conversations.getChildAt(chatAt);
		assertEquals(main.getString(R.string.sysmsg), text(request, R.id.name));
		// The request row reads the stranger's email with "@", a space and ask_for_friend, without
		// the exclamation mark the toast adds.
		assertEquals(c.email.replace("$", "@") + " " + main.getString(R.string.ask_for_friend), text(request, R.id.signature));
		assertEquals(b.name, text(chat, R.id.name));
		assertEquals("晚上见/微笑", text(chat, R.id.signature));
		assertEquals(main.getString(R.string.today), text(conversations.getChildAt(0), R.id.header));
		// The second row's header is GONE, because it belongs to the same day as the first.
		assertEquals(View.GONE, conversations.getChildAt(1).findViewById(R.id.header).getVisibility());
		SectionIndexer sections = (SectionIndexer) conversations.getAdapter();
		assertEquals(1, sections.getSections().length);
		// A single section holds every row, so position 1 maps to section 0.
		assertEquals(0, sections.getSectionForPosition(1));

		// the chat, then its history: read, then deleted
		conversations.performItemClick(chat, chatAt, chatAt);
		ChatActivity chatScreen = Friends.open(ChatActivity.class, shadowOf(main).getNextStartedActivity());
		chatScreen.findViewById(R.id.history).performClick();
		Intent historyIntent = shadowOf(chatScreen).getNextStartedActivity();
		ChatHistoryActivity history = Friends.open(ChatHistoryActivity.class, historyIntent);
		ListView messages = (ListView) history.findViewById(R.id.chat_history_list);
		assertEquals(1, messages.getCount());
		// The page field shows "1" for one page of history and "0" once the history has been
		// deleted.
		assertEquals("1", ((EditText) history.findViewById(R.id.page)).getText().toString());
		history.findViewById(R.id.delete).performClick();
		confirm();
		assertEquals(0, messages.getCount());
		assertEquals("0", ((EditText) history.findViewById(R.id.page)).getText().toString());
		// The deletion is checked in the database through the main screen's helper, not only in
		// the list.
		Cursor rows = main.baseHelper.queryAllHistory(new String[] { b.email });
		assertEquals(0, rows.getCount());
		rows.close();

		// one conversation deleted by a long press (which opens nothing behind its dialog), then all cleared
		hold(conversations, conversations.getChildAt(0));
		// No activity was started, which shows the long press did not also count as a tap.
		assertNull(shadowOf(main).getNextStartedActivity());
		confirm();
		assertEquals(1, conversations.getCount());
		// The conversation view's right button clears every conversation, again after a confirm
		// dialog.
		page.getConversationView().findViewById(R.id.btn_right).performClick();
		confirm();
		assertEquals(0, conversations.getCount());
		rows = main.baseHelper.queryAllConversation();
		assertEquals(0, rows.getCount());
		rows.close();
	}
}
