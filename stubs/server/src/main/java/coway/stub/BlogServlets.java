// Stand-in for coway_server's community servlets: posts, comments and the message box.
package coway.stub;

import static coway.stub.Store.byId;
import static coway.stub.Store.where;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class BlogServlets {
	static final int BLOG_PAGE = 15, COMMENT_PAGE = 10;

	static void register(Map<String, Backend.Servlet> t, Store s) {
		// ---- posting
		t.put("postNewOtherBlog", q -> post(s, q, q.optString("content"), null, null, null, null));
		t.put("postProvideBlog", q -> post(s, q, q.optString("content"), q.optString("beginPlace"),
				q.optString("endPlace"), q.optString("endTime"), q.optString("carNumber")));
		t.put("postRequestBlog", q -> post(s, q, q.optString("content"), q.optString("beginPlace"),
				q.optString("endPlace"), q.optString("endTime"), null));
		t.put("getUserCarNumber", q -> {
			JSONArray out = new JSONArray();
			for (JSONObject car : where(s.cars, c -> c.getString("email").equals(q.getString("email"))))
				out.put(new JSONObject().put("carNumber", car.getString("plateNumber")));
			return out;
		});

		// ---- post lists
		t.put("getUserBlogCount", q -> {
			JSONArray out = new JSONArray();
			for (int type = 1; type <= 6; type++) {
				String ty = String.valueOf(type);
				int num = where(s.blogs, b -> b.getString("email").equals(q.getString("email"))
						&& b.getString("type").equals(ty)).size();
				if (num > 0) out.put(new JSONObject().put("type", type).put("num", num));
			}
			return out;
		});
		Backend.Servlet own = q -> page(where(s.blogs, b -> b.getString("email").equals(q.getString("email"))
				&& b.getString("type").equals(q.get("type").toString())), q, BLOG_PAGE,
				b -> Store.pick(b, "id", "title", "publishTime"));
		t.put("getUserProvideBlog", own);
		t.put("updateUserBlogTitle", own);
		Backend.Servlet board = q -> page(where(s.blogs, b -> b.getString("type").equals(q.get("type").toString())),
				q, BLOG_PAGE, b -> Store.pick(b, "id", "title", "email", "publishTime").put("username", s.name(b.getString("email"))));
		t.put("getBlogTitle", board);
		t.put("updateBlogTitle", board);
		t.put("getUserBlogContent", q -> {
			JSONObject blog = byId(s.blogs, "id", q.get("id").toString());
			JSONArray out = new JSONArray();
			if (blog == null) return out;
			if (q.optBoolean("flag")) blog.put("scanTimes", blog.getInt("scanTimes") + 1);
			String author = blog.getString("email");
			out.put(Store.pick(blog, "title", "publishTime", "origin", "destination", "beginTimeEnd", "plateNumber",
					"contents", "email", "scanTimes").put("username", s.name(author))
					.put("photo", s.field(author, "photoByteArrayStr")).put("times", commentsOn(s, blog).size()));
			return out;
		});

		// ---- comments
		t.put("insertUserBlogComment", q -> comment(s, q.optString("parentid"), q.optString("email"),
				q.optString("contents"), "0"));
		t.put("insertUserBlogReplyComment", q -> comment(s, q.optString("id"), q.optString("myEmail"),
				q.optString("contents"), q.optString("repalyEmail")));
		Backend.Servlet comments = q -> {
			JSONObject blog = byId(s.blogs, "id", q.get("id").toString());
			return page(blog == null ? List.of() : commentsOn(s, blog), q, COMMENT_PAGE, c -> commentView(s, c));
		};
		t.put("getUserBlogComment", comments);
		t.put("updateUserBlogComment", comments);
		t.put("deleteUserBlogCommentServlet", q -> result(s.comments.remove(byId(s.comments, "id", q.get("id").toString()))));
		t.put("viewUserReplyServlet", q -> {
			JSONObject blog = byId(s.blogs, "id", q.get("id").toString());
			JSONArray out = new JSONArray();
			if (blog == null) return out;
			for (JSONObject c : commentsOn(s, blog))
				if (concerns(c, blog, q.getString("email"))) {
					JSONObject view = commentView(s, c);
					view.put("content", view.remove("contents")).put("isViewed", c.getString("isViewed"));
					out.put(view);
					c.put("isViewed", "1");
				}
			return out;
		});

		// ---- message box: posts I take part in, my posts with replies, all my posts
		t.put("getMyRelateServlet", q -> box(s, q.getString("email"), b -> !b.getString("email").equals(q.getString("email"))
				&& commentsOn(s, b).stream().anyMatch(c -> c.getString("email").equals(q.getString("email"))
						|| concerns(c, b, q.getString("email")))));
		t.put("getMessageBoxTitleServlet", q -> box(s, q.getString("email"),
				b -> b.getString("email").equals(q.getString("email")) && !commentsOn(s, b).isEmpty()));
		t.put("getUserAllBlogMessage", q -> box(s, q.getString("email"), b -> b.getString("email").equals(q.getString("email"))));
	}

	private static JSONObject post(Store s, JSONObject q, String contents, String origin, String destination,
			String beginTime, String plate) {
		if (s.user(q.optString("email")) == null || q.optString("title").trim().isEmpty()) return result(false);
		// a departure "yyyy-MM-dd kk:mm" is kept as a timestamp the client parses with .SSS
		String begin = beginTime != null && beginTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d") ? beginTime + ":00.000" : beginTime;
		s.blogs.add(new JSONObject().put("id", String.valueOf(s.nextId())).put("email", q.getString("email"))
				.put("parentid", q.optString("parentid", "0")).put("type", q.get("type").toString())
				.put("title", q.getString("title")).put("contents", contents).put("origin", nullable(origin))
				.put("destination", nullable(destination)).put("beginTimeEnd", nullable(begin))
				.put("plateNumber", nullable(plate)).put("publishTime", Store.now()).put("scanTimes", 0));
		return result(true);
	}

	private static JSONObject comment(Store s, String blogId, String email, String contents, String replyTo) {
		if (byId(s.blogs, "id", blogId) == null || s.user(email) == null || contents.trim().isEmpty()) return result(false);
		s.comments.add(new JSONObject().put("id", String.valueOf(s.nextId())).put("parentid", blogId).put("email", email)
				.put("contents", contents.trim()).put("replyid", replyTo).put("publishTime", Store.now()).put("isViewed", "0"));
		return result(true);
	}

	private static List<JSONObject> commentsOn(Store s, JSONObject blog) {
		return where(s.comments, c -> c.getString("parentid").equals(blog.getString("id")));
	}

	/** A comment is news for a user when it is someone else's on the user's post, or a reply to the user. */
	private static boolean concerns(JSONObject comment, JSONObject blog, String email) {
		return (blog.getString("email").equals(email) && !comment.getString("email").equals(email))
				|| comment.getString("replyid").equals(email);
	}

	private static JSONObject commentView(Store s, JSONObject c) {
		String replyTo = c.getString("replyid");
		return Store.pick(c, "id", "email", "replyid", "contents", "publishTime").put("username", s.name(c.getString("email")))
				.put("reusername", replyTo.equals("0") ? "" : s.name(replyTo));
	}

	private static JSONArray box(Store s, String email, java.util.function.Predicate<JSONObject> test) {
		JSONArray out = new JSONArray();
		List<JSONObject> found = where(s.blogs, test);
		Collections.reverse(found);
		for (JSONObject b : found) {
			List<JSONObject> all = commentsOn(s, b);
			long unview = all.stream().filter(c -> concerns(c, b, email) && c.getString("isViewed").equals("0")).count();
			out.put(Store.pick(b, "email", "type", "id", "title").put("content", b.getString("contents"))
					.put("total", String.valueOf(all.size())).put("unview", String.valueOf(unview)));
		}
		return out;
	}

	/**
	 * Lists are shown newest first: no kind gives the newest page; kind 0 (refresh) everything newer than
	 * the cursor, oldest first, as the client prepends; kind 1 (more) the next page older than the cursor.
	 */
	static JSONArray page(List<JSONObject> rows, JSONObject q, int size, Function<JSONObject, JSONObject> view) {
		String cursor = q.optString("publishTime").trim();
		int kind = q.optInt("kind", -1);
		List<JSONObject> picked = new ArrayList<>();
		for (JSONObject row : rows) // rows are in the order they were written, oldest first
			if (kind == 0 ? row.getString("publishTime").compareTo(cursor) > 0
					: kind != 1 || row.getString("publishTime").compareTo(cursor) < 0) picked.add(row);
		if (kind != 0) {
			Collections.reverse(picked);
			if (picked.size() > size) picked = picked.subList(0, size);
		}
		JSONArray out = new JSONArray();
		for (JSONObject row : picked)
			out.put(view.apply(row));
		return out;
	}

	private static Object nullable(String value) {
		return value == null ? JSONObject.NULL : value;
	}

	private static JSONObject result(boolean done) {
		return new JSONObject().put("result", done ? "success" : "failure");
	}
}
