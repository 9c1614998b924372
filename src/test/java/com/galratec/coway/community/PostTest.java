/*
 * Checks the post forms of the community parts against the backend. Each test opens a part's list
 * from the main screen, opens the form with btn_right, fills it and sends. It then checks the
 * toast, that the form closes, and that the title appears once the list is back at the front. The
 * carpool forms are filled by fill, which picks the departure date through the dialog the way a
 * user does. The refusal cases check that a form which did not send stays open and keeps its
 * input.
 */
package com.galratec.coway.community;

import static com.galratec.coway.TestSupport.started;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.R;
import com.galratec.coway.ScriptedBackend;
import com.galratec.coway.TestSupport;
import com.galratec.coway.ui.sociality.CommonCarpoolActivity;
import com.galratec.coway.ui.sociality.MyBlogFourModleActivity;
import com.galratec.coway.ui.sociality.MyBlogSixPartActivity;

/** Posting in a community part: a post of parts 3 to 6, a carpool offer and a carpool request. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

	@Test
	public void postInAPartIsListedThere() throws Exception {
		String me = Community.account("poster");
		CowayActivity main = Community.main(me);
		// The interaction tile opens a part list like the other tiles; the compose screen's title
		// names the part.
		ActivityController<MyBlogSixPartActivity> screen = Community.open(main, R.id.interaction, MyBlogSixPartActivity.class);
		MyBlogSixPartActivity list = screen.get();
		list.findViewById(R.id.btn_right).performClick();
		MyBlogFourModleActivity compose = started(list, MyBlogFourModleActivity.class).get();
		assertEquals(compose.getString(R.string.send_blog_communication), text(compose, R.id.title));

		// The eight characters after "poster" in the e-mail keep the title specific to this
		// account.
		String title = "周末一起爬山 " + me.substring(6, 14);
		((EditText) compose.findViewById(R.id.myblog_four_title)).setText(title);
		((EditText) compose.findViewById(R.id.et_user_blog_submmit)).setText("周六早上八点出发");
		// The character counter changes with the content just typed.
		assertEquals("132", text(compose, R.id.tv_text_limit));
		compose.findViewById(R.id.btn_right).performClick();
		// The form finishes only after the server accepts the post.
		waitFor(compose::isFinishing);
		assertEquals(compose.getString(R.string.send_blog_success), ShadowToast.getTextOfLatestToast());

		// back on the list, which reloads on resume
		Community.resume(screen);
		// The reload after resume runs in the background, so the test waits for the title.
		waitFor(() -> Community.titles(list).contains(title));
	}

	@Test
	public void driverOffersAndAnyoneRequestsACarpool() throws Exception {
		String driver = Community.account("driver");
		// One car, in use, is registered for the driver straight through the backend. That gives
		// the offer form a plate to fill in.
		TestSupport.post("addACar", new JSONObject().put("email", driver).put("carType", "0").put("carStyle", "捷达")
				.put("plateNumber", "京A12345").put("carColor", "0").put("maxinumPassenger", "4").put("carRemarks", "")
				.put("useFlag", 1));
		CowayActivity main = Community.main(driver);
		// an owner of a car logs in as a passenger and turns driver on the home page
		main.findViewById(R.id.change_role).performClick();

		// The supply tile lists carpool offers. Offers are posted from there.
		ActivityController<MyBlogSixPartActivity> offerList = Community.open(main, R.id.supply, MyBlogSixPartActivity.class);
		MyBlogSixPartActivity offers = offerList.get();
		offers.findViewById(R.id.btn_right).performClick();
		CommonCarpoolActivity offer = started(offers, CommonCarpoolActivity.class).get();
		assertEquals(offer.getString(R.string.provider_post_bolg), text(offer, R.id.title));
		// the driver's one car fills the plate (getUserCarNumber)
		waitFor(() -> text(offer, R.id.new_provide_post_car_number).equals("京A12345"));
		String title = "明早去机场 " + driver.substring(6, 14);
		fill(offer, title, "中关村", "首都机场", "有两个空位");
		// The form sends only with every field set, including the date that fill picked.
		offer.findViewById(R.id.btn_right).performClick();
		waitFor(offer::isFinishing);
		assertEquals(offer.getString(R.string.send_blog_success), ShadowToast.getTextOfLatestToast());
		Community.resume(offerList);
		waitFor(() -> Community.titles(offers).contains(title));

		// The request tile lists carpool requests. The same form opens with a different title.
		ActivityController<MyBlogSixPartActivity> requestList = Community.open(main, R.id.request, MyBlogSixPartActivity.class);
		MyBlogSixPartActivity requests = requestList.get();
		requests.findViewById(R.id.btn_right).performClick();
		ActivityController<CommonCarpoolActivity> requestForm = started(requests, CommonCarpoolActivity.class);
		CommonCarpoolActivity request = requestForm.get();
		assertEquals(request.getString(R.string.request_post_bolg), text(request, R.id.title));
		// The car field is hidden on a request.
		assertFalse(request.findViewById(R.id.car_id).isShown());
		fill(request, "求明早去机场 " + driver.substring(6, 14), "中关村", "首都机场", "一个人");
		request = requestForm.recreate().get(); // turned after the time was picked: the form still knows it
		// The send works only if the rebuilt form still has the title, places and date.
		request.findViewById(R.id.btn_right).performClick();
		waitFor(request::isFinishing);
		Community.resume(requestList);
		waitFor(() -> Community.titles(requests).contains("求明早去机场 " + driver.substring(6, 14)));
	}

	@Test
	public void emptyTitleOrContentIsRefused() throws Exception {
		String me = Community.account("blank");
		CowayActivity main = Community.main(me);
		// The activity part uses the same compose screen as interaction.
		MyBlogSixPartActivity list = Community.open(main, R.id.activity, MyBlogSixPartActivity.class).get();
		list.findViewById(R.id.btn_right).performClick();
		MyBlogFourModleActivity compose = started(list, MyBlogFourModleActivity.class).get();
		((EditText) compose.findViewById(R.id.myblog_four_title)).setText("   ");
		((EditText) compose.findViewById(R.id.et_user_blog_submmit)).setText("有内容");
		// A blank title is refused before any request, so the toast can be checked without
		// waiting.
		compose.findViewById(R.id.btn_right).performClick();
		assertEquals(compose.getString(R.string.send_blog_null_value), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		((EditText) compose.findViewById(R.id.myblog_four_title)).setText("有标题");
		((EditText) compose.findViewById(R.id.et_user_blog_submmit)).setText("");
		compose.findViewById(R.id.btn_right).performClick();
		assertEquals(compose.getString(R.string.send_blog_null_value), ShadowToast.getTextOfLatestToast());
		// nothing was sent: the buttons a sending turns off are still on
		assertTrue(compose.findViewById(R.id.btn_right).isClickable());
		assertFalse(compose.isFinishing());
		// a post the server refuses stays on the screen for another try
		((EditText) compose.findViewById(R.id.et_user_blog_submmit)).setText("有内容");
		// While this is open, every servlet answers a failure result.
		try (ScriptedBackend refusing = new ScriptedBackend(servlet -> "{\"result\":\"failure\"}")) {
			compose.findViewById(R.id.btn_right).performClick();
			waitFor(() -> compose.getString(R.string.send_blog_faile).equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(compose.isFinishing());
		// The form keeps what was typed after the refusal.
		assertEquals("有标题", text(compose, R.id.myblog_four_title));

		// a carpool request with every field but the content
		MyBlogSixPartActivity requests = Community.open(main, R.id.request, MyBlogSixPartActivity.class).get();
		requests.findViewById(R.id.btn_right).performClick();
		CommonCarpoolActivity request = started(requests, CommonCarpoolActivity.class).get();
		// Every field is filled except the content, which is empty.
		fill(request, "求拼车", "西单", "国贸", "");
		request.findViewById(R.id.btn_right).performClick();
		assertEquals(request.getString(R.string.send_blog_null_value), ShadowToast.getTextOfLatestToast());
		// The refusal leaves the send button clickable, as on the compose screen.
		assertTrue(request.findViewById(R.id.btn_right).isClickable());
	}

	/** Fills the carpool form, picking tomorrow's departure in the time dialog as a user does. */
	private static void fill(CommonCarpoolActivity form, String title, String from, String to, String content)
			throws InterruptedException {
		((EditText) form.findViewById(R.id.new_provide_post_title)).setText(title);
		((EditText) form.findViewById(R.id.new_provide_post_begin_place)).setText(from);
		((EditText) form.findViewById(R.id.new_provide_post_end_place)).setText(to);
		// Tapping the end time opens the dialog that holds the datePicker.
		form.findViewById(R.id.new_provide_post_end_time).performClick();
		AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
		Calendar tomorrow = Calendar.getInstance();
		// Calendar.add rolls over the month and year, so the last day of a month still gives a
		// real date.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) time.findViewById(R.id.datePicker)).updateDate(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// settle lets the confirmed date reach the form before it is read.
		Community.settle();
		// Only the yyyy-MM-dd prefix is checked, because the field may show more after the date.
		assertTrue(text(form, R.id.new_provide_post_end_time).startsWith(
				android.text.format.DateFormat.format("yyyy-MM-dd", tomorrow).toString()));
		((EditText) form.findViewById(R.id.et_user_blog_submmit)).setText(content);
	}
}
