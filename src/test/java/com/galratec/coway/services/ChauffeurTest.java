/*
 * Tests the chauffeur offer across two screens opened from the circumjacent-service menu. A driver
 * fills and saves the offer form. A passenger then searches the offer list by service range and
 * women only, expects exactly that offer, and gets a dial intent for the driver's phone. The
 * driver then unticks or ticks the form's checkbox before the form stops, and each later search
 * shows the offer gone or back. A second test checks that an empty field blocks saving.
 */
package com.galratec.coway.services;

import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFrames;
import static com.galratec.coway.services.Services.assertShown;
import static com.galratec.coway.services.Services.choose;
import static com.galratec.coway.services.Services.roundServices;
import static com.galratec.coway.services.Services.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.galratec.coway.R;
import com.galratec.coway.ScriptedBackend;
import com.galratec.coway.ui.roundservices.CarryDriveListActivity;
import com.galratec.coway.ui.roundservices.PublishCarryDriveAcitivty;

/** Offering to drive others' cars (代驾), finding such offers, and withdrawing mine. */
@RunWith(RobolectricTestRunner.class)
public class ChauffeurTest {
	/** A service range of this run's own, so offers of other runs kept by the stand-in do not match it. */
	private final String range = "机场接送" + new Random().nextInt(1000000);

	@Test
	public void anOfferIsFoundByRangeAndSexAndGoneOnceSwitchedOff() throws Exception {
		// The driver is registered with 1 as the sex argument, which the list row later shows as
		// woman, so the women-only search matches.
		String driver = register(newEmail("svc"), "代驾" + range, 1, "13900000001");
		ActivityController<PublishCarryDriveAcitivty> form = openForm(driver);
		PublishCarryDriveAcitivty publish = form.get();
		// nothing published: edit mode
		waitFrames(() -> publish.getString(R.string.save).equals(text(publish, R.id.btn_right)));
		((EditText) publish.findViewById(R.id.etServicesTime)).setText("周末全天");
		((EditText) publish.findViewById(R.id.etServiceCategory)).setText(range);
		((EditText) publish.findViewById(R.id.etPay)).setText("100元/次");
		((CheckBox) publish.findViewById(R.id.cbBeginCarryDrive)).setChecked(true);
		// The checkbox is ticked before the first save, so the offer is published switched on.
		publish.findViewById(R.id.btn_right).performClick();
		waitFrames(() -> publish.getString(R.string.save_successed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(publish.getString(R.string.edit), text(publish, R.id.btn_right));
		form.pause().stop();

		String passenger = register(newEmail("svc"), "乘客", 0, "13900000002");
		// Index 0 with hunt_for_carry_drive picks the search entry of the service menu; the form
		// uses index 1.
		Intent intent = choose(roundServices(passenger), 0, R.string.hunt_for_carry_drive);
		CarryDriveListActivity list = Robolectric.buildActivity(CarryDriveListActivity.class, intent).setup().get();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// The load of all offers must end before searching, so that the row count read afterwards
		// belongs to the search.
		waitFrames(() -> list.findViewById(R.id.waitForResult).getVisibility() == View.GONE); // all offers, on start
		search(list, range);
		// Exactly one row, because the range carries this run's random suffix.
		assertEquals(1, rows.getCount());
		String row = texts(rows.getChildAt(0));
		assertTrue(row, row.contains("代驾" + range) && row.contains(list.getString(R.string.woman))
				&& row.contains("周末全天") && row.contains(range) && row.contains("100元/次"));
		rows.getChildAt(0).findViewById(R.id.ivPhone).performClick();
		Intent dial = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the number the driver registered with.
		assertEquals("tel:13900000001", dial.getDataString());
		// a reply that is no list: the search says it could not be read and shows no old rows
		try (ScriptedBackend unreadable = new ScriptedBackend(servlet -> "{}")) {
			search(list, range);
		}
		assertEquals(list.getString(R.string.get_date_erroe), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows.getCount());

		// the driver finds the offer as saved and switches it off when leaving
		form = openForm(driver);
		PublishCarryDriveAcitivty again = form.get();
		// Waiting on the pay field shows the saved offer has been loaded into the form.
		waitFrames(() -> text(again, R.id.etPay).equals("100元/次"));
		assertEquals(range, text(again, R.id.etServiceCategory));
		CheckBox on = (CheckBox) again.findViewById(R.id.cbBeginCarryDrive);
		assertTrue(on.isChecked());
		on.setChecked(false);
		form.pause().stop();

		search(list, range);
		assertEquals(0, rows.getCount());
		// With no match, the list's empty view is shown.
		assertShown(list, android.R.id.empty, true);

		// back on the form, the driver switches it on again when leaving
		form.start().resume();
		on.setChecked(true);
		form.pause().stop();
		search(list, range);
		assertEquals(1, rows.getCount());
	}

	@Test
	public void publishingWithAnEmptyFieldIsRefused() throws Exception {
		PublishCarryDriveAcitivty publish = openForm(register(newEmail("svc"), "代驾", 0, "13900000003")).get();
		waitFrames(() -> publish.getString(R.string.save).equals(text(publish, R.id.btn_right)));
		((EditText) publish.findViewById(R.id.etServicesTime)).setText("工作日晚上");
		((EditText) publish.findViewById(R.id.etServiceCategory)).setText("市区");
		// Pay is left empty: tvBit3 marks the missing field, the checkbox stays off and the button
		// still reads save.
		publish.findViewById(R.id.btn_right).performClick(); // no pay given
		assertEquals(publish.getString(R.string.complete_the_data_need), ShadowToast.getTextOfLatestToast());
		assertShown(publish, R.id.tvBit3, true);
		assertFalse(((CheckBox) publish.findViewById(R.id.cbBeginCarryDrive)).isChecked());
		assertEquals(publish.getString(R.string.save), text(publish, R.id.btn_right));
	}

	/** The chauffeur form as the circumjacent-service screen opens it; it asks for my offer. */
	private static ActivityController<PublishCarryDriveAcitivty> openForm(String email) throws Exception {
		// Index 1 with carrying_drive picks the chauffeur entry from the service menu built for
		// this e-mail.
		Intent intent = choose(roundServices(email), 1, R.string.carrying_drive);
		return Robolectric.buildActivity(PublishCarryDriveAcitivty.class, intent).setup();
	}

	/** The title bar's search: women only, in the given service range. */
	private static void search(CarryDriveListActivity list, String range) throws Exception {
		// Each call reopens the search panel and enters the filters again before searching.
		list.findViewById(R.id.btn_right).performClick();
		assertShown(list, R.id.rlSearchLayout, true);
		list.findViewById(R.id.rbFemale).performClick();
		((EditText) list.findViewById(R.id.etServerCategory)).setText(range);
		list.findViewById(R.id.btnSearch).performClick();
		assertShown(list, R.id.rlSearchResultLayout, true);
		waitFrames(() -> list.findViewById(R.id.waitForResult).getVisibility() == View.GONE);
	}
}
