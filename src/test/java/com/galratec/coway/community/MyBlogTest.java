/*
 * Checks the owner's own-posts screens, fed by posts and a comment made through the backend. It
 * opens the per-part counts from the main screen's tile and the list of one part from a count.
 * From that list it opens a post and then the comments on it. The second test checks how that list
 * ends after exactly one full page.
 */
package com.galratec.coway.community;

import static com.galratec.coway.TestSupport.started;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.galratec.coway.R;
import com.galratec.coway.ui.sociality.BlogContentInfoActivity;
import com.galratec.coway.ui.sociality.MyBolgActivity;
import com.galratec.coway.ui.sociality.MyBolgItemInfoActivity;
import com.galratec.coway.ui.sociality.MyBolgLookActivity;

/** My posts: the count per part, the list of mine in a part, and the comments on one of them. */
@RunWith(RobolectricTestRunner.class)
public class MyBlogTest {

	@Test
	public void countsListAndCommentsOfMyPosts() throws Exception {
		String me = Community.account("owner"), other = Community.account("visitor");
		// Plain titles are enough, because the lists below are checked to show only this account's
		// posts.
		String first = Community.post(me, "3", "第一帖"), second = Community.post(me, "3", "第二帖");
		Community.comment(other, me, "3", first, "顶");

		MyBolgActivity mine = Community.open(Community.main(me), R.id.mypost, MyBolgActivity.class).get();
		// Both posts are in part 3, which this screen counts under interaction; supply has none,
		// so it shows 0.
		waitFor(() -> text(mine, R.id.textView_interaction).equals(mine.getString(R.string.interaction) + "(2)"));
		assertEquals(mine.getString(R.string.supply) + "(0)", text(mine, R.id.textView_supply));

		mine.findViewById(R.id.textView_interaction).performClick();
		MyBolgItemInfoActivity list = started(mine, MyBolgItemInfoActivity.class).get();
		// The list shows the newest first.
		waitFor(() -> Community.titles(list).equals(Arrays.asList(second, first)));
		// pulled down, the list gets my post made since
		String third = Community.post(me, "3", "第三帖");
		Community.pull(list.findViewById(R.id.mybolg));
		waitFor(() -> Community.titles(list).equals(Arrays.asList(third, second, first)));

		((ListView) list.findViewById(R.id.mybolg)).performItemClick(null, 3, 0);
		BlogContentInfoActivity post = started(list, BlogContentInfoActivity.class).get();
		post.findViewById(R.id.tvForward).performClick();
		MyBolgLookActivity comments = started(post, MyBolgLookActivity.class).get();
		waitFor(() -> Community.texts(comments, R.id.my_user_blog_lookinfo, R.id.tv_user_blog_look_item_content_info)
				.equals(Arrays.asList("顶")));
		// The name field shows the commenter's user name, which is the name passed to account.
		assertEquals("visitor", Community.texts(comments, R.id.my_user_blog_lookinfo,
				R.id.tv_user_blog_look_item_name_info).get(0));
	}

	@Test
	public void myPostsPageEndsWhenNoMoreCome() throws Exception {
		String me = Community.account("prolific");
		// Exactly one page of 15 posts in part 6.
		for (int i = 0; i < 15; i++)
			Community.post(me, "6", "活动" + i);
		MyBolgActivity mine = Community.open(Community.main(me), R.id.mypost, MyBolgActivity.class).get();
		mine.findViewById(R.id.textView_activity).performClick();
		MyBolgItemInfoActivity list = started(mine, MyBolgItemInfoActivity.class).get();
		waitFor(() -> Community.titles(list).size() == 15);
		Community.settle();
		ShadowToast.reset();
		// A full page still shows the footer. The next page comes back empty, which ends the list.
		Community.more(list, R.id.mybolg).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(list.getString(R.string.all_blogs_ends), ShadowToast.getTextOfLatestToast());
		assertNull(Community.more(list, R.id.mybolg));
		assertEquals(15, Community.titles(list).size());
	}
}
