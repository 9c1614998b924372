/*
 * Drives a new account's personal centre: it checks the name and grade shown, then edits the
 * signature and usual-place rows through their dialogs. It replaces the photo by answering the
 * camera intent with a JPEG it writes itself, then runs the real crop screen and feeds its result
 * back. Each change is awaited on screen, because the save lands later. It then reopens the
 * personal centre for the same e-mail and checks that all three changes were read back.
 */
package com.galratec.coway.personal;

import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.ui.crop.CropImageActivity;
import com.galratec.coway.ui.detailInfo.DetailInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The personal centre's first screen: basic info, the photo through the camera and the crop, signature, usual place. */
@RunWith(RobolectricTestRunner.class)
public class DetailInfoTest {
	@Test
	public void basicInfoPhotoSignatureAndUsualPlace() throws Exception {
		String email = Personal.newAccount("小张");
		DetailInfo detail = Personal.openPersonalCentre(email);
		assertEquals(detail.getString(R.string.name, "小张"), text(detail, R.id.name));
		assertEquals(detail.getString(R.string.grade, "1"), text(detail, R.id.grade));

		edit(detail, R.id.signature_linear, "天天拼车");
		waitFor(() -> "天天拼车".equals(text(detail, R.id.signature)));
		edit(detail, R.id.often_stay_linear, "杭州西湖");
		waitFor(() -> "杭州西湖".equals(text(detail, R.id.often_stay)));

		// 换头像：拍照，裁剪，上传
		detail.findViewById(R.id.avatar_linear).performClick();
		// Item 1 of the avatar dialog is the one that starts a capture, as the action check below
		// confirms.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// No camera app runs under the test, so the test writes a 120×80 blue JPEG into the file
		// named by EXTRA_OUTPUT before reporting RESULT_OK.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap taken = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		taken.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(new File(photo.getPath()))) {
			taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// No data intent is passed, so the screen can only reach the photo through the file it
		// named itself.
		shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
		// The crop intent is started as a real CropImageActivity so that its save gives the actual
		// result code and intent handed back to the personal centre.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.save).performClick();
		Intent cropped = shadowOf(cropper).getResultIntent();
		shadowOf(detail).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);
		// A width of 50 proves the avatar shows the cropped image rather than the 120-pixel-wide
		// photo.
		waitFor(() -> detail.findViewById(R.id.avatar).getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) detail.findViewById(R.id.avatar).getBackground()).getBitmap().getWidth() == 50);

		// 再次进入个人中心，读回来的是改过的
		DetailInfo again = Personal.openPersonalCentre(email);
		assertEquals("天天拼车", text(again, R.id.signature));
		assertEquals("杭州西湖", text(again, R.id.often_stay));
		Bitmap shown = ((BitmapDrawable) again.findViewById(R.id.avatar).getBackground()).getBitmap();
		assertEquals(50, shown.getWidth());
		assertEquals(50, shown.getHeight());
	}

	private static void edit(DetailInfo detail, int row, String value) {
		detail.findViewById(row).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText(value);
		// The counter shows the typed length and the row's limit, 30 for the signature and 50
		// otherwise; "天天拼车" gives text_num with 4 and 30.
		assertEquals(detail.getString(R.string.text_num, value.length(), row == R.id.signature_linear ? 30 : 50),
				((TextView) dialog.findViewById(R.id.num)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
