/*
 * Tests one chat from both sides. Account a opens a friend's chat from the friends list, adds an
 * emotion from the picker and sends the text. The test checks the bubble's image span and the
 * ChatHistory row stored on a's side. After a logs out, the app's process is faked as background
 * before b logs in, so the stored message arrives with a notification and a toast. The
 * notification's intent opens a chat that shows the same text. Later messages come from separate
 * Smack clients through write, which keeps its client online until the given condition holds.
 */
package com.galratec.coway.friends;

import static com.galratec.coway.TestSupport.otherClient;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.TestSupport;
import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.comm.DataBaseHelper;
import com.galratec.coway.friends.Friends.Account;
import com.galratec.coway.ui.friends.ChatActivity;
import com.galratec.coway.ui.friends.FriendPageView;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chatting with a friend: an emotion in the text, the message kept, and the friend's notification. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Rule
	public final Friends.Session session = new Friends.Session();

	/** Rows of ChatHistory with one other account: {message, flag}. */
	static String history(Context context, Account me, Account other) {
		// The helper is opened with the reader's email, and the rows are selected by the other
		// account's email.
		DataBaseHelper db = new DataBaseHelper(context, me.email);
		StringBuilder rows = new StringBuilder();
		Cursor cursor = db.queryAllHistory(new String[] { other.email });
		while (cursor.moveToNext()) {
			// Columns 1 and 2 are joined as message|flag; followed by ";". For example, one sent
			// row gives "你好/微笑|1;", and the same message on the receiving side gives "你好/微笑|0;".
			rows.append(cursor.getString(1)).append('|').append(cursor.getString(2)).append(';');
		}
		// The cursor is closed before its database helper.
		cursor.close();
		db.close();
		return rows.toString();
	}

	/** A friend's chat as a tap on the friend in the friends list opens it. */
	static ChatActivity chatWith(CowayActivity main, Account friend) throws Exception {
		ExpandableListView list = ((FriendPageView) main.findViewById(R.id.friends)).getFriendsView().mListView;
		// The friends list must show one group holding one friend before any row is tapped.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1
				&& list.getExpandableListAdapter().getChildrenCount(0) == 1);
		// Tapping the first flat row, the group header, expands it. The friend then becomes the
		// second child view, at flat position 1.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		// The chat is addressed by the otheremail extra, which carries the email in its stored
		// form, with "$".
		assertEquals(friend.email, chat.getStringExtra("otheremail"));
		return Friends.open(ChatActivity.class, chat);
	}

	private static CharSequence bubble(ListView list, int position) {
		// A fresh row view is built from the adapter for that position (null convertView), so no
		// layout pass of the list is needed.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.content)).getText();
	}

	@Test
	public void aMessageWithAnEmotionIsSentKeptAndNotifiedToTheFriend() throws Exception {
		Account a = Friends.register("ca", "阿子", 0), b = Friends.register("cb", "阿丑", 1);
		Friends.befriend(a, b);
		CowayActivity main = Friends.enter(a);
		ChatActivity chat = chatWith(main, b);
		EditText text = (EditText) chat.findViewById(R.id.messges);
		text.setText("你好");
		// The cursor goes after the two characters, so the emotion is inserted at the end of the
		// text.
		text.setSelection(2);
		chat.findViewById(R.id.emo).performClick();
		Dialog emotions = ShadowDialog.getLatestDialog();
		assertTrue(emotions.isShowing());
		GridView grid = (GridView) emotions.findViewById(R.id.emo_grid);
		// The picker grid has one cell per entry of the emotion string array.
		assertEquals(chat.getResources().getStringArray(R.array.emotion).length, grid.getCount());
		// The first cell is picked with no view. The next assertion shows its code, "/微笑", was
		// inserted at the cursor.
		grid.performItemClick(null, 0, 0);
		assertEquals("你好/微笑", text.getText().toString());
		chat.findViewById(R.id.send).performClick();
		ListView bubbles = (ListView) chat.findViewById(R.id.chat_list);
		// The sent message shows as a bubble at once, without waiting for the server.
		assertEquals(1, bubbles.getCount());
		Spanned sent = (Spanned) bubble(bubbles, 0);
		// The emotion code in the bubble is rendered with exactly one ImageSpan.
		assertEquals(1, sent.getSpans(0, sent.length(), ImageSpan.class).length);
		assertEquals("你好/微笑|1;", history(chat, a, b));
		Friends.logOut();

		// the friend logs in with the app in the background: the message comes with a notification
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.galratec.coway", 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
		CowayActivity bMain = Friends.enter(b);
		NotificationManager notifications = (NotificationManager) bMain.getSystemService(Context.NOTIFICATION_SERVICE);
		// the main screen hears of the new chat too
		String newChat = bMain.getString(R.string.new_msg_from) + a.name;
		// The notification with id 0 and the toast can come in either order, so the wait needs
		// both.
		waitFor(() -> shadowOf(notifications).getNotification(0) != null && newChat.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("你好/微笑|0;", history(bMain, b, a));
		Notification notification = shadowOf(notifications).getNotification(0);
		// contentIntent is a PendingIntent; its shadow returns the Intent it wraps, which must
		// carry the sender's name.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(a.name, open.getStringExtra("name"));
		ChatActivity received = Friends.open(ChatActivity.class, open);
		ListView got = (ListView) received.findViewById(R.id.chat_list);
		assertEquals(1, got.getCount());
		Spanned text2 = (Spanned) bubble(got, 0);
		// The received bubble keeps the emotion code as text and renders it with one image span,
		// like the sent one.
		assertEquals("你好/微笑", text2.toString());
		assertEquals(1, text2.getSpans(0, text2.length(), ImageSpan.class).length);

		// while the chat is open, the friend's next message comes straight into it
		write(a, b, "到了吗", () -> got.getCount() == 2);
		assertEquals("到了吗", bubble(got, 1).toString());

		// someone else writes while the app is still in the background: the notification opens that one's chat
		Account c = Friends.register("cc", "阿寅", 0);
		// A third account, not a friend, writes. The notification with id 0 is the one checked,
		// and its intent must now carry that account's email as otheremail.
		write(c, b, "在吗", () -> c.email.equals(shadowOf(shadowOf(notifications).getNotification(0).contentIntent)
				.getSavedIntent().getStringExtra("otheremail")));
	}

	/** One account writes to another from its own client, which stays online until the condition holds. */
	private static void write(Account from, Account to, String text, BooleanSupplier until) throws Exception {
		// The sender logs in with a client of its own beside the app's connection.
		XMPPConnection client = otherClient(from.email);
		try {
			Message message = new Message();
			// The message carries the immessage.time property, formatted by ConnectionUtils,
			// alongside its body.
			message.setProperty("immessage.time", ConnectionUtils.getStringTime());
			message.setBody(text);
			// The chat is created with no listener, since the sender never reads replies.
			client.getChatManager().createChat(to.jid(), null).sendMessage(message);
			waitFor(until);
		} finally {
			// The client is disconnected even when the wait fails.
			TestSupport.disconnect(client);
		}
	}
}
