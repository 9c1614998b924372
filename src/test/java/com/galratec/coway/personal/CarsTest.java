/*
 * Tests the car pages of the personal centre. Cars are added and edited through
 * CarInformationAddOrEditAcitivty and checked on CarInforViewActivity's expandable list and
 * against the server. The list reloads on every resume, which back() forces by pausing and
 * resuming its controller. The checks follow the in-use car: its title carries useThisCar, its
 * passenger count becomes MainApplication.maxPersonNum, and it moves when cars are added, set in
 * use or deleted. The tests also cover the two-car limit, the 10-passenger cap, duplicate and
 * malformed plates, and a delete the server refuses.
 */
package com.galratec.coway.personal;

import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.started;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.ui.detailInfo.CarInforViewActivity;
import com.galratec.coway.ui.detailInfo.CarInformationAddOrEditAcitivty;
import com.galratec.coway.ui.detailInfo.DetailInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Cars: add, list, edit, the car in use, delete; at most two cars, and the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class CarsTest {

	/**
	 * Goes from the personal centre's car_info entry to the list and waits for its first load; the
	 * controller is returned so back can drive its lifecycle.
	 */
	private static ActivityController<CarInforViewActivity> openCars(String email) throws Exception {
		DetailInfo detail = Personal.openPersonalCentre(email);
		detail.findViewById(R.id.car_info).performClick();
		ActivityController<CarInforViewActivity> cars = started(detail, CarInforViewActivity.class);
		loaded(cars);
		return cars;
	}

	/** Back on the list (onResume loads it again). */
	private static void back(ActivityController<CarInforViewActivity> cars) {
		// Pausing and resuming runs onResume, which asks the server for the list again; loaded
		// then waits for that answer.
		cars.pause().resume();
		loaded(cars);
	}

	private static void loaded(ActivityController<CarInforViewActivity> cars) {
		// waitForResult is shown while a request is pending, so its being hidden means the list is
		// loaded.
		waitFor(() -> !cars.get().findViewById(R.id.waitForResult).isShown());
	}

	private static CarInformationAddOrEditAcitivty add(CarInforViewActivity cars) {
		// The list's btn_right starts the add form.
		cars.findViewById(R.id.btn_right).performClick();
		return started(cars, CarInformationAddOrEditAcitivty.class).get();
	}

	/** Fills the form as a user types: the plate's province character first, then the rest. */
	private static void fill(CarInformationAddOrEditAcitivty form, int type, String style, String plate, int color) {
		((Spinner) form.findViewById(R.id.spCarType)).setSelection(type);
		((Spinner) form.findViewById(R.id.spCarColor)).setSelection(color);
		// Idling runs the spinners' selection callbacks before the text fields are touched.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) form.findViewById(R.id.etCarStyle)).setText(style);
		EditText number = (EditText) form.findViewById(R.id.etCarNumber);
		// The plate is entered in two steps, the first character and then the rest, as typing
		// would.
		number.setText(plate.substring(0, 1));
		number.append(plate.substring(1));
	}

	/**
	 * Presses the form's save button and expects the given toast.
	 */
	private static void save(CarInformationAddOrEditAcitivty form, int toast) {
		form.findViewById(R.id.btn_right).performClick();
		Personal.toast(form, toast);
	}

	/** The car's details as the list shows them. */
	private static View child(CarInforViewActivity cars, int car) {
		// Builds the car's single child row with no view to reuse and no parent.
		return cars.adapter.getChildView(car, 0, true, null, null);
	}

	/** Long-presses the car's details in the list (its group opened) and picks the item of the menu. */
	private static void longPress(CarInforViewActivity cars, int car, int item) {
		// The group is expanded and laid out before the child's flat position is known.
		ExpandableListView list = (ExpandableListView) cars.findViewById(android.R.id.list);
		list.expandGroup(car);
		shadowOf(Looper.getMainLooper()).idle();
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(car, 0));
		// getChildAt counts from the first visible row, so the flat position is made relative to
		// it.
		list.getChildAt(flat - list.getFirstVisiblePosition()).performLongClick();
		// The long-press menu's items are 0 to use this car, 1 to edit it and 2 to delete it.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void addListAndEditACar() throws Exception {
		String email = Personal.newAccount("小钱");
		ActivityController<CarInforViewActivity> cars = openCars(email);
		// A new account has no cars, so the list's empty view is shown.
		assertTrue(cars.get().findViewById(android.R.id.empty).isShown());

		CarInformationAddOrEditAcitivty form = add(cars.get());
		assertEquals(form.getString(R.string.add_car_information), text(form.getWindow().getDecorView(), R.id.title));
		// The plate is typed with a lower-case "a"; the list below shows it as "浙A12345".
		fill(form, 2, "桑塔纳", "浙a12345", 3);
		// Two presses raise the passenger count from 1 to 3, the number checked in the list.
		form.findViewById(R.id.btnAdd).performClick();
		form.findViewById(R.id.btnAdd).performClick();
		((EditText) form.findViewById(R.id.etRemark)).setText("早上七点出发");
		save(form, R.string.add_car_informatoin_success);
		assertTrue(form.isFinishing());

		back(cars);
		CarInforViewActivity list = cars.get();
		String[] types = list.getResources().getStringArray(R.array.car_type);
		String[] colors = list.getResources().getStringArray(R.array.car_color);
		assertEquals(1, list.adapter.getGroupCount());
		// The only car is number 1 and is in use.
		assertEquals(list.getString(R.string.carNubmer, 1) + list.getString(R.string.useThisCar), list.adapter.getGroup(0));
		View car = child(list, 0);
		assertEquals(types[2], text(car, R.id.tvCarCategory));
		assertEquals("桑塔纳", text(car, R.id.tvCarStyle));
		assertEquals("浙A12345", text(car, R.id.tvCarNumber));
		assertEquals(colors[3], text(car, R.id.tvCarColor));
		assertEquals(list.getString(R.string.carPassenger, 3), text(car, R.id.tvMaxPassenger));
		assertEquals("早上七点出发", text(car, R.id.tvRemark));
		// The in-use car's 3 passengers become the app's maxPersonNum.
		assertEquals(3, ((MainApplication) list.getApplication()).maxPersonNum);
		assertEquals(2, CowayActivity.roleFlag);

		longPress(list, 0, 1);
		CarInformationAddOrEditAcitivty edit = started(list, CarInformationAddOrEditAcitivty.class).get();
		assertEquals(edit.getString(R.string.edit_car_information), text(edit.getWindow().getDecorView(), R.id.title));
		// A car's plate cannot be changed once saved.
		assertFalse(edit.findViewById(R.id.etCarNumber).isEnabled());
		assertEquals("浙A12345", ((EditText) edit.findViewById(R.id.etCarNumber)).getText().toString());
		((EditText) edit.findViewById(R.id.etRemark)).setText("");
		// One press lowers the passengers from 3 to 2; the remark is cleared in the same edit.
		edit.findViewById(R.id.btnMinus).performClick();
		save(edit, R.string.update_car_informatoin_success);

		back(cars);
		car = child(list, 0);
		assertEquals(list.getString(R.string.carPassenger, 2), text(car, R.id.tvMaxPassenger));
		// An empty remark shows tvNoRemark in its place.
		assertTrue(car.findViewById(R.id.tvNoRemark).getVisibility() == View.VISIBLE);
		assertEquals("浙A12345", text(car, R.id.tvCarNumber));
		assertEquals(types[2], text(car, R.id.tvCarCategory));
		assertEquals(colors[3], text(car, R.id.tvCarColor));

		// 只改颜色：类型不变，新颜色保存
		longPress(list, 0, 1);
		edit = started(list, CarInformationAddOrEditAcitivty.class).get();
		((Spinner) edit.findViewById(R.id.spCarColor)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		save(edit, R.string.update_car_informatoin_success);
		back(cars);
		car = child(list, 0);
		assertEquals(types[2], text(car, R.id.tvCarCategory));
		assertEquals(colors[1], text(car, R.id.tvCarColor));
	}

	@Test
	public void twoCarsAtMostOneInUseAndDelete() throws Exception {
		String email = Personal.newAccount("小何");
		ActivityController<CarInforViewActivity> cars = openCars(email);
		CarInformationAddOrEditAcitivty form = add(cars.get());
		fill(form, 0, "捷达", "京A11111", 0);
		save(form, R.string.add_car_informatoin_success);
		back(cars);

		// 第二辆车不能和第一辆同一个车牌
		form = add(cars.get());
		fill(form, 1, "POLO", "京A11111", 1);
		form.findViewById(R.id.btn_right).performClick();
		// The format string carries markup, which the regex strips so the text matches the toast
		// as shown.
		Personal.toast(form.getString(R.string.invalidate_platenumber1, "京A11111").replaceAll("<[^>]*>", ""));
		assertFalse(form.isFinishing());
		EditText number = (EditText) form.findViewById(R.id.etCarNumber);
		// The duplicate plate is replaced the same way fill enters one, first character then the
		// rest.
		number.setText("京");
		number.append("B22222");
		// Twelve presses from 1 would give 13, but the count stops at 10.
		for (int i = 0; i < 12; i++) {
			form.findViewById(R.id.btnAdd).performClick();
		}
		assertEquals("10", text(form.getWindow().getDecorView(), R.id.etMaxPassenger));
		save(form, R.string.add_car_informatoin_success);
		back(cars);
		CarInforViewActivity list = cars.get();
		assertEquals(2, list.adapter.getGroupCount());
		// 新加的车是当前用车
		assertEquals(list.getString(R.string.carNubmer, 2) + list.getString(R.string.useThisCar), list.adapter.getGroup(1));
		assertEquals(10, ((MainApplication) list.getApplication()).maxPersonNum);

		// 第三辆不让加
		list.findViewById(R.id.btn_right).performClick();
		// With two cars the add button only shows reach_the_max_car_number and starts no form.
		Personal.toast(list, R.string.reach_the_max_car_number);
		assertNull(shadowOf(list).getNextStartedActivity());

		// Setting car 1 in use moves the in-use mark back to group 0.
		longPress(list, 0, 0);
		Personal.toast(list, R.string.set_car_as_defautl_use_car_success);
		assertEquals(list.getString(R.string.carNubmer, 1) + list.getString(R.string.useThisCar), list.adapter.getGroup(0));
		assertEquals(list.getString(R.string.carNubmer, 2), list.adapter.getGroup(1));
		// Car 1 was saved with the default of 1 passenger, so maxPersonNum drops from 10 to 1.
		assertEquals(1, ((MainApplication) list.getApplication()).maxPersonNum);

		// Deletes car 1, the one in use, after confirming the dialog.
		longPress(list, 0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Personal.toast(list, R.string.delete_car_informatoin_success);
		waitFor(() -> list.adapter.getGroupCount() == 1);
		// The remaining car is renumbered 1 and becomes the one in use.
		assertEquals(list.getString(R.string.carNubmer, 1) + list.getString(R.string.useThisCar), list.adapter.getGroup(0));
		assertEquals("京B22222", text(child(list, 0), R.id.tvCarNumber));

		// 服务器上也是这样
		back(cars);
		// A reload from the server gives the same single car in use, with its 10 passengers as
		// maxPersonNum.
		assertEquals(1, list.adapter.getGroupCount());
		assertEquals(list.getString(R.string.carNubmer, 1) + list.getString(R.string.useThisCar), list.adapter.getGroup(0));
		assertEquals(10, ((MainApplication) list.getApplication()).maxPersonNum);

		// 这辆车已在别处删掉：服务器答删除失败，就说失败
		JSONObject left = new JSONArray(post("carInfor", new JSONObject().put("email", email))).getJSONObject(0);
		post("deleteACar", new JSONObject().put("email", email).put("carId", left.get("carId"))
				.put("useFlag", left.get("useFlag")));
		longPress(list, 0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server refuses to delete the car a second time, so the failure toast shows and the
		// list keeps its row.
		Personal.toast(list, R.string.delete_car_informatoin_failure);
		assertEquals(1, list.adapter.getGroupCount());
	}

	@Test
	public void incompleteOrBadlyFormedCarIsRefused() throws Exception {
		String email = Personal.newAccount("小吕");
		ActivityController<CarInforViewActivity> cars = openCars(email);
		// The empty view opens the add form just as btn_right does.
		cars.get().findViewById(android.R.id.empty).performClick();
		CarInformationAddOrEditAcitivty form = started(cars.get(), CarInformationAddOrEditAcitivty.class).get();
		// An empty model is refused as incomplete before the plate is looked at.
		fill(form, 0, "", "浙A12345", 0);
		form.findViewById(R.id.btn_right).performClick();
		Personal.toast(form, R.string.complete_the_data_need);

		// "浙A1234" is one character short and is refused as an invalid plate.
		fill(form, 0, "Model3", "浙A1234", 0);
		form.findViewById(R.id.btn_right).performClick();
		Personal.toast(form, R.string.invalidate_platenumber);
		assertFalse(form.isFinishing());

		back(cars);
		// Neither refused form saved a car.
		assertEquals(0, cars.get().adapter.getGroupCount());
	}
}
