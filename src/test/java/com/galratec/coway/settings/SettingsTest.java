/*
 * Drives the settings screens under Robolectric the way a user would, then checks each choice
 * where the app later reads it. Every test builds SettingsActivity with the main screen's extras.
 * open() clicks a button, takes the intent that click fired and builds the screen it names, so
 * each sub-screen gets exactly what SettingsActivity sent it. Saved values are read back through
 * stored(), which uses the same email as the screens. Preferences outlive the activities, so a
 * screen built later shows what an earlier one saved. The picker is never linked to its caller
 * automatically, so the urgency test hands the picker's result back by hand.
 */
package com.galratec.coway.settings;

import static com.galratec.coway.TestSupport.fromHome;
import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.asmack.model.User;
import com.galratec.coway.ui.settings.PickAPinyouContactActivity;
import com.galratec.coway.ui.settings.SettingsActivity;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;
import com.galratec.coway.ui.settings.UrgencyContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the main screen's setting button; each choice is read back where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit makes a new instance for each test, so newEmail runs once per test, and that one email
	 * is used for every screen and for stored().
	 */
	private final String email = newEmail("set");

	/** The settings screen with the extras CowayActivity's setting button gives it. */
	private SettingsActivity settings() {
		Intent intent = fromHome(SettingsActivity.class, email, true).putExtra("userName", "Ann").putExtra("cowayId", "7")
				.putExtra("myPhoneNum", "13800000000");
		// setup() creates, starts and resumes the screen and makes it visible, so its views are
		// laid out and can be clicked.
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Clicks a view and opens the screen it starts, with the intent it was started with. */
	private static Activity open(Activity from, int id) throws Exception {
		from.findViewById(id).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue and gives null if the
		// click started nothing, which would then fail on the next line.
		Intent next = shadowOf(from).getNextStartedActivity();
		// The class is looked up from the intent's component, so the click must start an explicit
		// intent; the built screen receives that same intent as its getIntent().
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
				next).setup().get();
	}

	/** What the rest of the app reads: SharedPreferenceUtils of this account. */
	private SharedPreferenceUtils stored() {
		// Opened with the same email as the screens, so it reads the preferences they wrote.
		return SharedPreferenceUtils.getIntance(RuntimeEnvironment.getApplication(), email);
	}

	@Test
	public void theSettingScreensKeepWhatTheUserChooses() throws Exception {
		SettingsActivity settings = settings();

		// SettingsActivity passes its email on to the remind screen.
		Activity remind = open(settings, R.id.btnRemindMean);
		assertEquals(email, remind.getIntent().getStringExtra("email"));
		// Sound reminders start switched on.
		assertTrue(((CheckBox) remind.findViewById(R.id.cbSoundMean)).isChecked());
		// Clicking the row, not the check box, flips the sound setting and saves it at once;
		// vibrate is not touched and stays on.
		remind.findViewById(R.id.rlSoundMean).performClick();
		assertFalse(stored().getSoundRemind());
		assertTrue(stored().getVibrateRemind());

		Activity bound = open(settings, R.id.btnSearchBound);
		bound.findViewById(R.id.rMile).performClick();
		EditText size = (EditText) bound.findViewById(R.id.etSearchsize);
		// Appending 34 to 12.5 is refused, so both the field and the stored size stay 12.5; 12.5
		// is exact in a float, hence the zero delta.
		size.setText("12.5");
		size.getText().append("34");
		assertEquals("12.5", size.getText().toString());
		assertEquals(12.5f, stored().getSearchSize(), 0f);
		// false here means miles, after rMile was clicked.
		assertFalse(stored().getKiloMeterOrMile());

		Activity safe = open(settings, R.id.btnSafeModule);
		safe.findViewById(R.id.llDelayAlarm).performClick();
		// The row opens a dialog; getLatestDialog picks it up because the activity offers no
		// handle to it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnAdd).performClick();
		assertEquals(3, stored().getDelayAlarmTime());
		String minutes = safe.getString(R.string.minute);
		// While the time is above zero, the label is the number, then the minute string, then
		// functionOn.
		assertEquals("3" + minutes + safe.getString(R.string.functionOn), text(safe, R.id.tvDelayAlarmTime));
		// The parking overtime label is a separate setting and does not follow this dialog.
		assertEquals("2" + minutes + safe.getString(R.string.functionOn), text(safe, R.id.tvParkingOvertime));
		// an emptied number counts as 0
		EditText number = dialog.findViewById(R.id.etNumber);
		number.setText("");
		// Minus on that 0 does not reach -1 but stays at 0, and the label switches to functionOff.
		dialog.findViewById(R.id.btnMinus).performClick();
		assertEquals(0, stored().getDelayAlarmTime());
		assertEquals("0" + minutes + safe.getString(R.string.functionOff), text(safe, R.id.tvDelayAlarmTime));
		number.setText("");
		// From an emptied field, add gives 0 + 1 = 1.
		dialog.findViewById(R.id.btnAdd).performClick();
		assertEquals(1, stored().getDelayAlarmTime());

		Activity skin = open(settings, R.id.btnSkinSwitch);
		skin.findViewById(R.id.skin2).performClick();
		assertEquals(R.drawable.red, stored().getSkinId());
		// Back on a settings screen, its title bar wears the chosen skin.
		Activity again = open(settings(), R.id.btnRemindMean);
		assertEquals(R.drawable.red, shadowOf(again.findViewById(R.id.common_title_bar).getBackground())
				.getCreatedFromResId());
		// The sound choice made at the start also carries over into this new remind screen.
		assertFalse(((CheckBox) again.findViewById(R.id.cbSoundMean)).isChecked());
	}

	@Test
	public void anUrgencyContactIsPickedFromTheFriendsAndArmsTheAlarmMeans() throws Exception {
		User friend = new User();
		friend.setJID("bob$example.com@203.0.113.10");
		friend.setUserName("Bob");
		((MainApplication) RuntimeEnvironment.getApplication()).contacters.put(friend.getJID(), friend);
		SettingsActivity settings = settings();
		Activity urgency = open(settings, R.id.btnUergencyContact);

		EditText pinyou = (EditText) urgency.findViewById(R.id.etPinyouConact1);
		// A long click, not a plain one, starts the picker for a result.
		pinyou.performLongClick();
		Intent pick = shadowOf(urgency).getNextStartedActivityForResult().intent;
		PickAPinyouContactActivity picker = Robolectric.buildActivity(PickAPinyouContactActivity.class, pick).setup()
				.get();
		// The picker takes its title from the intent's title extra, which the next test checks on
		// its own.
		assertEquals(urgency.getString(R.string.select_pinyou),
				((TextView) picker.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
		assertEquals("bob@example.com", ((TextView) row.findViewById(R.id.tvDestiNation)).getText().toString());
		list.performItemClick(row, 0, 0);
		// Choosing a row sets the result and finishes the picker.
		assertTrue(picker.isFinishing());
		// Robolectric does not pass results between activities built separately, so the picker's
		// result intent is delivered to the urgency screen here.
		shadowOf(urgency).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("bob@example.com", pinyou.getText().toString());

		((EditText) urgency.findViewById(R.id.etPhoneContact)).setText("13912345678");
		// btn_right saves both contacts, and the toast confirms the save.
		urgency.findViewById(R.id.btn_right).performClick();
		assertEquals(urgency.getString(R.string.save_successed), ShadowToast.getTextOfLatestToast());
		assertEquals("bob@example.com", stored().getPinyouContact1());
		assertEquals("13912345678", stored().getPhoneContact());

		Activity safe = open(settings, R.id.btnSafeModule);
		// With both a phone and a pinyou contact set, the alarm means read phone, then the
		// separator, then pinyou.
		assertEquals(safe.getString(R.string.phone) + safe.getString(R.string.contact_seperator)
				+ safe.getString(R.string.pinyou), ((TextView) safe.findViewById(R.id.tvAlarmMean)).getText().toString());
	}

	@Test
	public void theSecondPinyouFieldOpensThePickerWithItsTitle() throws Exception {
		Activity urgency = open(settings(), R.id.btnUergencyContact);
		urgency.findViewById(R.id.etPinyouConact2).performLongClick();
		Intent pick = shadowOf(urgency).getNextStartedActivityForResult().intent;
		// The second field starts the same picker with the same title extra.
		assertEquals(urgency.getString(R.string.select_pinyou), pick.getStringExtra("title"));
	}

	@Test
	public void anUrgencyContactThatIsNotAFriendIsRefused() throws Exception {
		UrgencyContactActivity urgency = (UrgencyContactActivity) open(settings(), R.id.btnUergencyContact);
		((EditText) urgency.findViewById(R.id.etPinyouConact1)).setText("stranger@example.com");
		urgency.findViewById(R.id.btn_right).performClick();
		// The resource text carries HTML tags that the toast does not show, so the expected text
		// is the formatted string with every tag removed.
		assertEquals(urgency.getString(R.string.have_no_this_contact, "stranger@example.com").replaceAll("<[^>]+>", ""),
				ShadowToast.getTextOfLatestToast());
		// Nothing is saved: the first contact stays the empty string, not null.
		assertEquals("", stored().getPinyouContact1());
		// The field stays editable, so the user can correct the address.
		assertTrue(urgency.findViewById(R.id.etPinyouConact1).isEnabled());
	}
}
