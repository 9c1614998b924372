/*
 * Tests two pages of the personal centre. In the album, a camera shot is uploaded with a
 * description, its remark is changed through the long-press menu, and it is deleted. The server
 * must agree at each step, and afterwards the empty album must not offer the menu. On the credit
 * page, an assessment posted by a second account must appear as averaged scores, complaint shares
 * and the written opinion. An appeal from the complaint group is refused when empty and otherwise
 * posted as one entry of type 4.
 */
package com.galratec.coway.personal;

import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.galratec.coway.R;
import com.galratec.coway.ui.detailInfo.MyAlbum;
import com.galratec.coway.ui.detailInfo.MyCreditInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The album (upload, remarks, delete) and the credit page with its appeal. */
@RunWith(RobolectricTestRunner.class)
public class AlbumAndCreditTest {

	/**
	 * Opens the album from the personal centre's my_album entry, logged in as that e-mail.
	 */
	private static MyAlbum openAlbum(String email) throws Exception {
		return Personal.open(email, R.id.my_album, MyAlbum.class);
	}

	private static void longPressPhoto(MyAlbum album, int item) {
		// Long-pressing the photo opens a menu; item 0 deletes the photo and item 1 edits its
		// remark.
		album.findViewById(R.id.images).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void uploadRemarkAndDeleteAPhoto() throws Exception {
		String email = Personal.newAccount("小马");
		MyAlbum album = openAlbum(email);
		// A new account has no photos, so the prompt to add one is shown.
		assertTrue(album.findViewById(R.id.select_photos).isShown());

		// 上传：拍一张照片，写描述，确定上传
		album.findViewById(R.id.btn_right).performClick();
		// Item 1 of the upload chooser asks for a new camera shot, started for a result.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(album).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap taken = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		taken.eraseColor(Color.GREEN);
		// The camera result is sent back as a 64×48 green bitmap in the "data" extra.
		shadowOf(album).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", taken));
		AlertDialog upload = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) upload.findViewById(R.id.etdescribe)).setText("西湖边");
		upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The upload runs in the background; the wait ends once the description appears on the
		// page.
		waitFor(() -> "西湖边".equals(text(album, R.id.describe)));
		assertFalse(album.findViewById(R.id.select_photos).isShown());
		assertTrue(((ImageView) album.findViewById(R.id.images)).getDrawable() != null);

		// 改描述
		longPressPhoto(album, 1);
		AlertDialog remarks = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(remarks).getView()).setText("西湖边的早晨");
		remarks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "西湖边的早晨".equals(text(album, R.id.describe)));
		// A second album screen loads from the server, proving that the remark change was stored
		// and not only shown.
		MyAlbum again = openAlbum(email);
		waitFor(() -> "西湖边的早晨".equals(text(again, R.id.describe)));

		// 删除
		longPressPhoto(again, 0);
		// Deleting the only photo brings back the add-photo prompt.
		waitFor(() -> again.findViewById(R.id.select_photos).isShown());
		// The server's getPhotos list for the account is empty.
		assertEquals(0, new JSONArray(post("getPhotos", new JSONObject().put("email", email))).length());
		// 删掉的照片不再显示，长按也没有可改的
		assertNull(((ImageView) again.findViewById(R.id.images)).getDrawable());
		// The latest dialog before the long press is still the latest after it: with no photo, no
		// menu opens.
		Dialog menu = ShadowDialog.getLatestDialog();
		again.findViewById(R.id.images).performLongClick();
		assertSame(menu, ShadowDialog.getLatestDialog());
	}

	@Test
	public void creditShowsAssessmentsAndPostsAnAppeal() throws Exception {
		String email = Personal.newAccount("小杨");
		String driver = Personal.newAccount("老刘");
		// 车主评价了这位乘客
		post("assessUser", new JSONObject().put("assessedEmail", email).put("assessedRole", 0)
				.put("creditStr", "4,5,3,4,4").put("complainStr", "0,1,0,0,0,0,0").put("assess", "准时，很客气")
				.put("assessEmail", driver));

		MyCreditInfo credit = Personal.open(email, R.id.my_credit, MyCreditInfo.class);
		ExpandableListView list = (ExpandableListView) credit.findViewById(R.id.credit_info);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// Three groups: the scores, the complaints and the written opinions.
		assertEquals(3, groups.getGroupCount());
		assertEquals(credit.getString(R.string.is_passenger, "小杨"), text(credit, R.id.user_name));
		assertEquals(credit.getString(R.string.is_passenger_time), text(credit, R.id.text));

		// Row 0 of the score group shows the average, 4.0 from the scores above.
		assertEquals(credit.getString(R.string.average_score) + "4.0", childText(list, 0, 0, R.id.info_child));
		// Row 2 is the second score, the only 5 in creditStr.
		assertEquals("5.0", childText(list, 0, 2, R.id.value));
		// 第0行是申辩，第1行是标题，然后是谎报上车、谎报下车……
		assertEquals(credit.getString(R.string.problem_p18), childText(list, 1, 3, R.id.complaint_name));
		// The complaint was marked in 1 of 1 assessments, so its share reads 100.0%.
		assertEquals("100.0%", childText(list, 1, 3, R.id.complaint_value));
		assertEquals("老刘", childText(list, 2, 0, R.id.opinion_name));
		assertEquals("准时，很客气", childText(list, 2, 0, R.id.opinion_content));

		// 申辩：空的不提交，填好后发到社区管理版
		View appeal = groups.getChildView(1, 0, false, null, list);
		assertEquals(View.VISIBLE, appeal.findViewById(R.id.explain).getVisibility());
		appeal.findViewById(R.id.explain).performClick();
		Dialog explain = ShadowDialog.getLatestDialog();
		// Committing an empty appeal is refused with send_blog_null_value and the dialog stays
		// open.
		explain.findViewById(R.id.commite).performClick();
		Personal.toast(credit, R.string.send_blog_null_value);
		EditText title = (EditText) explain.findViewById(R.id.title);
		title.setText("我没有谎报".repeat(6)); // 30 characters: a title keeps 20
		assertEquals(20, title.length());
		title.setText("我没有谎报");
		((EditText) explain.findViewById(R.id.text)).setText("那天是车主提前走了");
		explain.findViewById(R.id.commite).performClick();
		Personal.toast(credit, R.string.commit_succese);
		assertFalse(explain.isShowing());
		// The account now has one post of type 4, counted once.
		JSONArray posts = new JSONArray(post("getUserBlogCount", new JSONObject().put("email", email)));
		assertEquals(1, posts.length());
		assertEquals(4, posts.getJSONObject(0).getInt("type"));
		assertEquals(1, posts.getJSONObject(0).getInt("num"));
	}

	/**
	 * Builds the child view afresh with no view to reuse and reads the text of one of its views.
	 */
	private static String childText(ExpandableListView list, int group, int child, int id) {
		return text(list.getExpandableListAdapter().getChildView(group, child, false, null, list), id);
	}
}
