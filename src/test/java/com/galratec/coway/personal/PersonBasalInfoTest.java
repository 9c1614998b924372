/*
 * Tests the personal card opened from the personal centre's calling-card row. A title-bar button
 * toggles the card between reading and editing, and a successful save shows when the card is
 * reopened. A second test enters a short phone number, a short ID number and a future birthday in
 * turn and expects each save refused with its own toast, with nothing stored. A third opens
 * another user's card directly and expects masked numbers and no edit button.
 */
package com.galratec.coway.personal;

import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.ui.common.EditTextView;
import com.galratec.coway.ui.detailInfo.PersonBasalInfo;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The personal card: read, edit and save; phone, ID and birthday are checked before saving. */
@RunWith(RobolectricTestRunner.class)
public class PersonBasalInfoTest {
	private static PersonBasalInfo open(String email) throws Exception {
		return Personal.open(email, R.id.calling_card, PersonBasalInfo.class);
	}

	private static EditTextView field(PersonBasalInfo card, int id) {
		return (EditTextView) card.findViewById(id);
	}

	/**
	 * The month is zero-based as in Calendar; idling the main looper lets the date callback fill
	 * the birthday and constellation before the caller asserts.
	 */
	private static void pickBirthday(PersonBasalInfo card, int year, int month, int day) {
		card.findViewById(R.id.birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readEditAndSaveTheCard() throws Exception {
		String email = Personal.newAccount("小李");
		PersonBasalInfo card = open(email);
		// This is the phone number Personal.newAccount registers every account with.
		assertEquals("13800138000", field(card, R.id.phone_number).getText());
		assertEquals("110101199001011234", field(card, R.id.id_card_num).getText());
		assertEquals(card.getString(R.string.unknown), field(card, R.id.constellation).getText());
		// Fields stay read-only until the edit button switches the card to editing.
		assertFalse(field(card, R.id.hobbies).edit.isEnabled());

		Button edit = (Button) card.findViewById(R.id.btn_right);
		edit.performClick();
		// While editing, the button reads save; after a successful save it reads edit again.
		assertEquals(card.getString(R.string.save), edit.getText().toString());
		pickBirthday(card, 1990, Calendar.MARCH, 25);
		assertEquals("1990-03-25", text(card, R.id.birthday));
		// 25 March 1990 is expected to show aries, so the constellation follows the picked date.
		assertEquals(card.getString(R.string.aries), field(card, R.id.constellation).getText());
		field(card, R.id.hobbies).setEditText("爬山");
		field(card, R.id.characters).setEditText("开朗");
		field(card, R.id.phone_number).setEditText("13912345678");
		field(card, R.id.address).setEditText("杭州市文三路1号");
		edit.performClick();
		Personal.toast(card, R.string.save_successed);
		assertEquals(card.getString(R.string.edit), edit.getText().toString());
		// Saving also updates the application's myPhoneNum, not only the stored card.
		assertEquals("13912345678", ((MainApplication) card.getApplication()).myPhoneNum);

		PersonBasalInfo again = open(email);
		assertEquals("1990-03-25", text(again, R.id.birthday));
		assertEquals(again.getString(R.string.aries), field(again, R.id.constellation).getText());
		assertEquals("爬山", field(again, R.id.hobbies).getText());
		assertEquals("开朗", field(again, R.id.characters).getText());
		assertEquals("13912345678", field(again, R.id.phone_number).getText());
		assertEquals("杭州市文三路1号", field(again, R.id.address).getText());
	}

	@Test
	public void badPhoneIdOrBirthdayIsRefused() throws Exception {
		String email = Personal.newAccount("小王");
		PersonBasalInfo card = open(email);
		Button edit = (Button) card.findViewById(R.id.btn_right);
		edit.performClick();

		// Seven digits where eleven are expected; the save is refused with the phone format toast.
		field(card, R.id.phone_number).setEditText("1391234");
		edit.performClick();
		Personal.toast(card, R.string.phone_format_erroe);

		field(card, R.id.phone_number).setEditText("13912345678");
		// With the phone valid again, a ten-character ID number is the next value refused.
		field(card, R.id.id_card_num).setEditText("1101011990");
		edit.performClick();
		Personal.toast(card, R.string.ID_format_erroe);

		// An 18-character ID ending in X is accepted, so the only bad value left is a birthday one
		// day after today.
		field(card, R.id.id_card_num).setEditText("11010119900101123X");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		pickBirthday(card, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		edit.performClick();
		// This message is compared as a literal because it is not a string resource.
		Personal.toast("生日填写错误！");
		// 没有保存：仍在编辑，服务器上还是注册时的手机号
		assertEquals(card.getString(R.string.save), edit.getText().toString());
		// Reopening still shows the phone from registration, so none of the refused saves was
		// stored.
		assertEquals("13800138000", field(open(email), R.id.phone_number).getText());
	}

	@Test
	public void anotherUsersCardIsMaskedAndReadOnly() throws Exception {
		String other = Personal.newAccount("小赵");
		// Started directly with the other user's e-mail and flag 14003 instead of through the
		// personal centre.
		PersonBasalInfo card = Robolectric.buildActivity(PersonBasalInfo.class,
				new Intent().putExtra("email", other).putExtra("flag", 14003)).setup().get();
		waitFor(() -> !card.findViewById(R.id.wait).isShown());
		// Only the first three characters stay visible; each later digit becomes a star, giving 11
		// for the phone and 18 for the ID.
		assertEquals("138********", field(card, R.id.phone_number).getText());
		assertEquals("110***************", field(card, R.id.id_card_num).getText());
		assertTrue(card.findViewById(R.id.btn_right).getVisibility() != View.VISIBLE);
	}
}
