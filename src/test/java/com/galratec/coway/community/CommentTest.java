/*
 * Drives the post screen through its comment flows against the test backend. Each test makes
 * accounts, posts and comments through Community, opens screens by the taps a user would make, and
 * waits for the lists to load in the background before it checks rows, toasts and dialogs. A
 * screen that another one started is taken with started, and a screen that lost the front is
 * brought back with Community.resume, which makes it reload. In readCommentReplyAndDelete the
 * order matters: the comment must exist before the author opens the post, and the reply must exist
 * before it is deleted.
 */
package com.galratec.coway.community;

import static com.galratec.coway.TestSupport.started;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.galratec.coway.R;
import com.galratec.coway.ScriptedBackend;
import com.galratec.coway.ui.sociality.BlogContentInfoActivity;
import com.galratec.coway.ui.sociality.MyBlogSixPartActivity;
import com.galratec.coway.ui.sociality.MyBlogUserCommentActivity;
import com.galratec.coway.ui.sociality.MyBolgLookActivity;

/** Reading a post with its comments, commenting, replying to a comment and deleting one's own. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

	@Test
	public void readCommentReplyAndDelete() throws Exception {
		String author = Community.account("author"), reader = Community.account("reader");
		// The title takes the eight characters that follow "author" in the e-mail, so it belongs
		// to this account and read can find it among the other part 3 posts.
		String title = Community.post(author, "3", "交流帖 " + author.substring(6, 14));

		// the reader finds the post in its part and comments on it
		ActivityController<BlogContentInfoActivity> readerView = read(reader, title);
		BlogContentInfoActivity post = readerView.get();
		// no comment yet: the foot of the list asks for the first
		waitFor(() -> Community.more(post, R.id.lv_inforlist).getText().toString().equals(post.getString(R.string.the_first)));
		assertEquals(title, Community.head(post, R.id.tv_user_blog_title_top));
		assertEquals("author", Community.head(post, R.id.textView_email));
		assertTrue(Community.head(post, R.id.tv_my_car_content).endsWith("内容"));
		// On the post screen btn_right opens the comment screen, which write then takes with
		// started.
		post.findViewById(R.id.btn_right).performClick();
		write(post, "我也来");
		// The post screen fetches its comments again only when it comes back to the front, so the
		// new comment shows up only after resume.
		Community.resume(readerView);
		waitFor(() -> Community.texts(post, R.id.lv_inforlist, R.id.tv_user_blog_look_item_content_info).contains("我也来"));
		// One comment fills less than a page, so the footer is gone and more returns null, while
		// tweet_via counts the comment.
		assertNull(Community.more(post, R.id.lv_inforlist));
		assertTrue(Community.head(post, R.id.tweet_via).contains("1"));

		// the author replies to that comment, then deletes the reply
		ActivityController<BlogContentInfoActivity> authorView = read(author, title);
		BlogContentInfoActivity own = authorView.get();
		// Only the reader's comment exists at this point. Position 1 in the click below skips the
		// header row, which shows the post itself.
		waitFor(() -> Community.rows(own, R.id.lv_inforlist).size() == 1);
		((ListView) own.findViewById(R.id.lv_inforlist)).performItemClick(null, 1, 0);
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount()); // not one's own: no delete
		// Item 0 of the dialog opens the reply screen for the comment that was clicked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// a reply of blanks only is refused by the server; the next try is still the reply
		MyBlogUserCommentActivity reply = started(own, MyBlogUserCommentActivity.class).get();
		((EditText) reply.findViewById(R.id.et_user_blog_submmit)).setText("  ");
		reply.findViewById(R.id.btn_right).performClick();
		// The say_blog_faile toast shows that the refusal came back and that the screen stayed
		// open.
		waitFor(() -> reply.getString(R.string.say_blog_faile).equals(ShadowToast.getTextOfLatestToast()));
		// While this backend is open, every request gets plain text where a reply is expected. The
		// test only waits for btn_right to become clickable again before the normal backend
		// returns.
		try (ScriptedBackend unreadable = new ScriptedBackend(servlet -> "回复")) { // the buttons come back
			reply.findViewById(R.id.btn_right).performClick();
			waitFor(() -> reply.findViewById(R.id.btn_right).isClickable());
		}
		((EditText) reply.findViewById(R.id.et_user_blog_submmit)).setText("欢迎");
		reply.findViewById(R.id.btn_right).performClick();
		// The screen finishes only when the send works, so finishing means the server took the
		// reply.
		waitFor(reply::isFinishing);
		Community.resume(authorView);
		// Two rows are expected: the reader's comment and the author's reply.
		waitFor(() -> Community.rows(own, R.id.lv_inforlist).size() == 2);
		// Index 0 holds the reply, so the newest entry comes first.
		assertEquals("欢迎", Community.texts(own, R.id.lv_inforlist, R.id.tv_user_blog_look_item_content_info).get(0));
		assertEquals(own.getString(R.string.reply_to) + "reader：",
				Community.texts(own, R.id.lv_inforlist, R.id.tv_user_blog_look_item_name_info1).get(0));

		((ListView) own.findViewById(R.id.lv_inforlist)).performItemClick(null, 1, 0);
		// Position 1 is now the author's own reply. Its dialog has a third item, and item 2
		// deletes the entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> Community.rows(own, R.id.lv_inforlist).size() == 1);
		assertEquals(own.getString(R.string.delete_successed), ShadowToast.getTextOfLatestToast());
		// After the delete, only the reader's comment is left.
		assertEquals("我也来", Community.texts(own, R.id.lv_inforlist, R.id.tv_user_blog_look_item_content_info).get(0));
	}

	@Test
	public void emptyCommentIsRefused() throws Exception {
		String author = Community.account("quiet");
		String title = Community.post(author, "3", "没人评论 " + author.substring(5, 13));
		BlogContentInfoActivity post = read(author, title).get();
		// tvComment is a second way to open the comment screen from a post.
		post.findViewById(R.id.tvComment).performClick();
		MyBlogUserCommentActivity comment = started(post, MyBlogUserCommentActivity.class).get();
		// Nothing was typed, so the screen refuses before it sends any request, and the toast is
		// already there without waiting.
		comment.findViewById(R.id.btn_right).performClick();
		assertEquals(comment.getString(R.string.send_blog_null_value), ShadowToast.getTextOfLatestToast());
		// nothing was sent: the buttons a sending turns off are on again
		assertTrue(comment.findViewById(R.id.btn_right).isClickable());
		assertFalse(comment.isFinishing());
	}

	@Test
	public void commentsPageEndsWhenNoMoreCome() throws Exception {
		String author = Community.account("popular"), fan = Community.account("fan");
		String title = Community.post(author, "3", "热帖 " + author.substring(7, 15));
		// Eleven comments is one more than a page of ten, so the second page holds exactly one.
		for (int i = 0; i < 11; i++)
			Community.comment(fan, author, "3", title, "第" + i + "楼");
		BlogContentInfoActivity post = read(fan, title).get();
		waitFor(() -> Community.rows(post, R.id.lv_inforlist).size() == 10);
		// settle lets a duplicate request land before the rows are read, so the order checked
		// below is final.
		Community.settle();
		// The list shows the newest first, so the last comment made (i = 10) is at index 0.
		assertEquals("第10楼", Community.texts(post, R.id.lv_inforlist, R.id.tv_user_blog_look_item_content_info).get(0));
		Community.more(post, R.id.lv_inforlist).performClick();
		// The second page adds the oldest comment (i = 0) at the end, index 10.
		waitFor(() -> Community.rows(post, R.id.lv_inforlist).size() == 11);
		assertEquals("第0楼", Community.texts(post, R.id.lv_inforlist, R.id.tv_user_blog_look_item_content_info).get(10));
		ShadowToast.reset();
		// The third request comes back empty. That shows the all_blogs_ends toast and removes the
		// footer.
		Community.more(post, R.id.lv_inforlist).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(post.getString(R.string.all_blogs_ends), ShadowToast.getTextOfLatestToast());
		assertNull(Community.more(post, R.id.lv_inforlist));

		// the comments screen has one "more" footer however often it comes back, and none once under ten
		post.findViewById(R.id.tvForward).performClick();
		// tvForward opens the comments screen, which uses a different list from the post screen.
		ActivityController<MyBolgLookActivity> look = started(post, MyBolgLookActivity.class);
		ListView comments = (ListView) look.get().findViewById(R.id.my_user_blog_lookinfo);
		waitFor(() -> Community.rows(look.get(), R.id.my_user_blog_lookinfo).size() == 10);
		Community.resume(look);
		Community.settle();
		// A resume reloads the screen but still leaves one footer, not two.
		assertEquals(1, comments.getFooterViewsCount());
		// Each pass deletes the row at position 1, which is the newest one left: first floor 10,
		// then floor 9. Waiting for that text to vanish shows the reload after the delete has
		// happened.
		for (int floor = 10; floor > 8; floor--) {
			comments.performItemClick(null, 1, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			String gone = "第" + floor + "楼";
			waitFor(() -> !Community.texts(look.get(), R.id.my_user_blog_lookinfo,
					R.id.tv_user_blog_look_item_content_info).contains(gone));
		}
		// Eleven minus two leaves nine, which is under the page of ten, so the footer goes.
		assertEquals(9, Community.rows(look.get(), R.id.my_user_blog_lookinfo).size());
		assertEquals(0, comments.getFooterViewsCount());
	}

	/** Opens the community's interaction part as the user and taps the post with that title. */
	private static ActivityController<BlogContentInfoActivity> read(String email, String title) throws Exception {
		// This opens the main screen as the user and then the interaction part of the community
		// page.
		MyBlogSixPartActivity list = Community.open(Community.main(email), R.id.interaction, MyBlogSixPartActivity.class)
				.get();
		waitFor(() -> Community.titles(list).contains(title));
		Community.settle();
		((ListView) list.findViewById(R.id.mybolg)).performItemClick(null, Community.titles(list).indexOf(title) + 1, 0);
		return started(list, BlogContentInfoActivity.class);
	}

	/** Writes a comment or reply on the comment screen the post opened, and sends it. */
	private static void write(Activity post, String words) throws Exception {
		MyBlogUserCommentActivity comment = started(post, MyBlogUserCommentActivity.class).get();
		((EditText) comment.findViewById(R.id.et_user_blog_submmit)).setText(words);
		comment.findViewById(R.id.btn_right).performClick();
		// The comment screen finishes only after a successful send, so the toast checked next is
		// the success message.
		waitFor(comment::isFinishing);
		assertEquals(comment.getString(R.string.say_blog_success), ShadowToast.getTextOfLatestToast());
	}
}
