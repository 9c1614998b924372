/*
 * Checks the post list of one community part, page by page, against posts made straight through
 * the backend. The test fills part 5 with more posts than one page holds, then drives the list
 * through its first load, a pull down and repeated "more" clicks. Last it checks how the list
 * reacts when the reply cannot be read.
 */
package com.galratec.coway.community;

import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.widget.ListView;

import com.galratec.coway.R;
import com.galratec.coway.ScriptedBackend;
import com.galratec.coway.ui.sociality.MyBlogSixPartActivity;

/** The list of a community part: its first page, pull-to-refresh for newer posts, "more" for older ones. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {

	@Test
	public void listRefreshesAndPagesUntilNoMoreCome() throws Exception {
		String author = Community.account("technician");
		// The eight characters after "technician" in the e-mail tie these titles to this account.
		String tag = author.substring(10, 18);
		List<String> posted = new ArrayList<String>();
		// Sixteen posts is one more than a page of 15, so the first page leaves out the oldest (i
		// = 0).
		for (int i = 0; i < 16; i++)
			posted.add(Community.post(author, "5", "技术帖 " + tag + " " + i));

		ActivityController<MyBlogSixPartActivity> screen = Community.open(Community.main(Community.account("reader")),
				R.id.technic, MyBlogSixPartActivity.class);
		MyBlogSixPartActivity list = screen.get();
		assertEquals(list.getString(R.string.technic), text(list, R.id.title));
		// The test waits for both the full page and its footer, since they may arrive at different
		// times.
		waitFor(() -> Community.titles(list).size() == 15 && Community.more(list, R.id.mybolg) != null);
		Community.settle();
		// newest first, one page of 15
		assertEquals(posted.get(15), Community.titles(list).get(0));
		// Index 14 holds post 1, because post 0 falls on the next page.
		assertEquals(posted.get(1), Community.titles(list).get(14));

		// pulled down, the list gets what came since
		String newer = Community.post(author, "5", "技术帖 " + tag + " 新");
		Community.pull(list.findViewById(R.id.mybolg));
		waitFor(() -> Community.titles(list).get(0).equals(newer));
		assertEquals(16, Community.titles(list).size());

		// "more" until the end: the button goes when a page comes short or empty
		while (Community.more(list, R.id.mybolg) != null) {
			int shown = Community.titles(list).size();
			ShadowToast.reset();
			Community.more(list, R.id.mybolg).performClick();
			waitFor(() -> Community.titles(list).size() > shown || ShadowToast.shownToastCount() > 0);
		}
		List<String> all = Community.titles(list);
		// No title appears twice, so the pages do not overlap.
		assertEquals(new HashSet<String>(all).size(), all.size());
		assertTrue(all.containsAll(posted));
		assertNull(Community.more(list, R.id.mybolg));

		// back on the list, a reply that is no list says the data could not be read and shows none
		try (ScriptedBackend unreadable = new ScriptedBackend(servlet -> "{}")) {
			ShadowToast.reset();
			Community.resume(screen);
			waitFor(() -> ShadowToast.shownToastCount() > 0);
		}
		assertEquals(list.getString(R.string.get_date_erroe), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ListView) list.findViewById(R.id.mybolg)).getCount()); // the refresh header alone
	}
}
