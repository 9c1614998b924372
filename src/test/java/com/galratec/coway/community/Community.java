/*
 * Gives the community tests the moves they share. It makes accounts, posts and comments straight
 * through backend calls, builds the main screen the way login leaves it, and opens community
 * screens from their tiles. It also reads list rows, footers and the header row, and runs the main
 * looper so that background requests land. Every helper takes a user by the e-mail that account
 * returns. The list readers assume a ListView that carries a header or footer.
 */
package com.galratec.coway.community;

import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.started;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.R;
import com.galratec.coway.TestSupport;

/** What the community tests share: accounts, the main screen as login leaves it, posts and comments, lists. */
final class Community {

	/** A fresh account whose e-mail begins with its user name (the posts show the name); returns its "$" e-mail. */
	static String account(String name) throws Exception {
		// Every account gets the same phone number and 0. The returned e-mail is what every other
		// helper takes as the user.
		return register(newEmail(name), name, 0, "13800000000");
	}

	/** The main screen as PrepareDateActivity starts it after login, with the user's info (userInfor). */
	static CowayActivity main(String email) throws Exception {
		// The user's info comes from the backend, so the intent carries the extras that login
		// would pass.
		JSONObject info = new JSONObject(TestSupport.post("userInfor", new JSONObject().put("email", email)));
		Intent intent = new Intent().putExtra("email", email).putExtra("info", info.toString())
				.putExtra("cowayId", info.getString("cowayId")).putExtra("roleFlag", info.getInt("roleFlag"));
		// setup takes the screen through create, start and resume, so its tiles can be clicked at
		// once.
		return Robolectric.buildActivity(CowayActivity.class, intent).setup().get();
	}

	/** Clicks a tile of the main screen's community page and starts the screen it asks for. */
	static <T extends Activity> ActivityController<T> open(Activity from, int tile, Class<T> type) {
		from.findViewById(tile).performClick();
		return started(from, type);
	}

	/** Runs the main looper a little longer, so that requests still under way (a screen often sends one twice) land. */
	static void settle() throws InterruptedException {
		// Until a 400 ms wall-clock deadline, this idles the main looper every 20 ms, so replies
		// that background threads post to it get run.
		long end = System.currentTimeMillis() + 400;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The screen comes back to the front, as when the one it started closes. */
	static void resume(ActivityController<?> screen) {
		// Pausing and then resuming triggers the onResume reloads that the screens rely on.
		screen.pause().resume();
	}

	/** The rows a list shows (without its header and footer). */
	static List<View> rows(Activity screen, int list) {
		ListView view = (ListView) screen.findViewById(list);
		// This needs a header or footer on the list, because only then does ListView wrap its
		// adapter this way. The wrapped adapter counts data rows only.
		ListAdapter adapter = ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getView(i, null, view));
		return rows;
	}

	/** The texts of one view of each row of a list. */
	static List<String> texts(Activity screen, int list, int field) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(screen, list))
			texts.add(((TextView) row.findViewById(field)).getText().toString());
		return texts;
	}

	/** The post titles of a list of posts. */
	static List<String> titles(Activity screen) {
		return texts(screen, R.id.mybolg, R.id.textView_title);
	}

	/** The "more" button at the foot of a list, or null when the list has none. */
	static Button more(Activity screen, int list) {
		ListView view = (ListView) screen.findViewById(list);
		if (view.getFooterViewsCount() == 0) return null;
		// The footer is the last item of the full adapter. With a header, ten rows and the footer,
		// getCount is 12 and index 11 is the button.
		return (Button) view.getAdapter().getView(view.getAdapter().getCount() - 1, null, view);
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pull(View list) {
		long down = SystemClock.uptimeMillis();
		// The finger goes down at y 10, then makes fifteen moves 100 px apart, each 100 ms later,
		// to y 1510, and lifts at 1600 ms: a 1500 px drag from the top.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 100; y <= 1500; y += 100)
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1600, MotionEvent.ACTION_UP, 100, 1510, 0));
	}

	/** A post made by a user of the backend (postNewOtherBlog), as data the jobs under test find. */
	static String post(String email, String type, String title) throws Exception {
		Thread.sleep(3); // posts made within one millisecond would share a publish time
		JSONObject answer = new JSONObject(TestSupport.post("postNewOtherBlog", new JSONObject().put("email", email)
				.put("parentid", "0").put("type", type).put("title", title).put("content", "内容")));
		// A refused post fails the test here, not later when its title is missing from a list.
		assertTrue(answer.getString("result").equals("success"));
		return title;
	}

	/** A comment of a user on the post with that title (insertUserBlogComment). */
	static void comment(String email, String author, String type, String title, String words) throws Exception {
		Thread.sleep(3);
		// The author's posts of that part are fetched to find the post id. A comment goes to every
		// post with that title, and nothing is sent if no title matches.
		JSONArray posts = new JSONArray(
				TestSupport.post("getUserProvideBlog", new JSONObject().put("email", author).put("type", type)));
		for (int i = 0; i < posts.length(); i++)
			if (posts.getJSONObject(i).getString("title").equals(title))
				TestSupport.post("insertUserBlogComment", new JSONObject().put("email", email).put("contents", words)
						.put("parentid", posts.getJSONObject(i).getString("id")));
	}

	/** A view of the post itself, the head of a post screen's list. */
	static String head(Activity post, int id) {
		ListView list = (ListView) post.findViewById(R.id.lv_inforlist);
		// Position 0 of the full adapter is the header row, which shows the post itself.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}
}
