/*
 * Checks the message box's three groups against posts and comments made through the backend. It
 * also checks how the groups react when their requests fail, and that a reply opened from the box
 * counts as read afterwards. The groups are read through the adapter's group and child views,
 * which are built on demand, so the rows can be checked without scrolling.
 */
package com.galratec.coway.community;

import static com.galratec.coway.TestSupport.nextFrame;
import static com.galratec.coway.TestSupport.started;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.R;
import com.galratec.coway.ScriptedBackend;
import com.galratec.coway.ui.sociality.BlogContentInfoActivity;
import com.galratec.coway.ui.sociality.MessageBoxActivity;

/** The message box: posts of others I take part in, my posts with replies, all my posts; replies opened are read. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

	@Test
	public void messageBoxGroupsAndRepliesMarkedRead() throws Exception {
		String me = Community.account("boxowner"), friend = Community.account("friend");
		// The titles share the same eight characters from the owner's e-mail, so they are specific
		// to this run's accounts.
		String mine = Community.post(me, "3", "我的帖 " + me.substring(8, 16));
		String theirs = Community.post(friend, "3", "朋友的帖 " + me.substring(8, 16));
		String myOther = Community.post(me, "3", "没人理 " + me.substring(8, 16));
		Community.comment(friend, me, "3", mine, "回你一句");
		Community.comment(me, friend, "3", theirs, "我去");

		MessageBoxActivity box = Community.open(Community.main(me), R.id.messages, MessageBoxActivity.class).get();
		ExpandableListView groups = (ExpandableListView) box.findViewById(R.id.messagebox_list);
		waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 3);
		Community.settle();
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		assertEquals(box.getString(R.string.messagebox_friends_request), text(adapter.getGroupView(0, false, null, groups),
				R.id.textView_level_one));
		assertEquals("(1)", text(adapter.getGroupView(0, false, null, groups), R.id.textView_count));
		assertTrue(text(child(adapter, groups, 0, 0), R.id.textView_level_two).endsWith(theirs));
		// Group 1 counts the one post of mine that has a reply.
		assertEquals("(1)", text(adapter.getGroupView(1, false, null, groups), R.id.textView_count));
		View replied = child(adapter, groups, 1, 0);
		assertTrue(text(replied, R.id.textView_level_two).endsWith(mine));
		assertTrue(text(replied, R.id.textView_level_two_content).endsWith("内容"));
		assertTrue(text(replied, R.id.textView_level_two_reply).contains("1"));
		// Group 2 counts both of my posts, and child 0 is myOther, the newer one.
		assertEquals("(2)", text(adapter.getGroupView(2, false, null, groups), R.id.textView_count));
		assertTrue(text(child(adapter, groups, 2, 0), R.id.textView_level_two).endsWith(myOther));
		// a reload whose later requests fail leaves each group its own list
		try (ScriptedBackend backend = new ScriptedBackend(servlet -> servlet.equals("getMyRelateServlet") ? "[]" : null)) {
			box.findViewById(R.id.btn_right).performClick();
			waitFor(() -> box.getString(R.string.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
		}
		// Group 0 follows its own empty answer, while group 2 keeps the list it already had.
		assertEquals("(0)", text(adapter.getGroupView(0, false, null, groups), R.id.textView_count));
		assertEquals("(2)", text(adapter.getGroupView(2, false, null, groups), R.id.textView_count));

		// the reply to my post, opened from the box, counts as read from then on
		groups.expandGroup(1);
		// Flat position 2 is group 0's collapsed header at 0, group 1's header at 1, then group
		// 1's first child.
		groups.performItemClick(replied, 2, 0);
		ActivityController<BlogContentInfoActivity> screen = started(box, BlogContentInfoActivity.class);
		BlogContentInfoActivity post = screen.get();
		String viewed = post.getString(R.string.no_scan);
		// When the post is first shown, the view count still reads 0. Only after the screen comes
		// back to the front does it read 1.
		waitFor(() -> Community.head(post, R.id.tweet_updated).equals(viewed + "0"));
		assertEquals(post.getString(R.string.repalys_times, "1"), Community.head(post, R.id.tweet_via));
		Community.resume(screen);
		waitFor(() -> Community.head(post, R.id.tweet_updated).equals(viewed + "1"));
	}

	@Test
	public void groupsShowEmptyWhenTheirRequestsFail() throws Exception {
		CowayActivity main = Community.main(Community.account("boxfail"));
		try (ScriptedBackend backend = new ScriptedBackend(servlet -> servlet.equals("getMyRelateServlet") ? "[]" : null)) {
			MessageBoxActivity box = Community.open(main, R.id.messages, MessageBoxActivity.class).get();
			ExpandableListView groups = (ExpandableListView) box.findViewById(R.id.messagebox_list);
			// The toast is the sign that the failed requests have been handled.
			waitFor(() -> box.getString(R.string.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
			for (int group = 0; group < 3; group++) {
				assertEquals("(0)", text(groups.getExpandableListAdapter().getGroupView(group, false, null, groups),
						R.id.textView_count));
			}
			nextFrame();
			// There are three group rows on screen and no child rows, because no group is
			// expanded.
			assertEquals(3, groups.getChildCount());
			groups.expandGroup(2);
			nextFrame();
			// Expanding the empty group 2 adds no child rows, so the count stays 3.
			assertEquals(3, groups.getCount());
		}
	}

	private static View child(ExpandableListAdapter adapter, ExpandableListView groups, int group, int child) {
		// The view is built fresh from the adapter, with no view to reuse, without laying out the
		// list.
		return adapter.getChildView(group, child, false, null, groups);
	}
}
