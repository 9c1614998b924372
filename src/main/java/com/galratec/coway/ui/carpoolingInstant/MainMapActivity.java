/*
 * Map screen that runs a live carpool trip on top of BuildPairCodeMapActivity, with state shared
 * through mApplication's codelist, startlist and carpoolName. On create it reads the intent to
 * register a partner who made contact, then shows the code button or the after-start panel from
 * those lists. When a partner agrees to start, it adds them to startlist and builds a pop-up whose
 * timer shows elapsed time and, after the parking interval with little movement, raises a delay
 * dialog or urgency call. Location updates refresh distance and address and restart the parking
 * clock. Ending a carpool clears the lists and, once startlist is empty, stops the timer, drops
 * both static pop-ups and may open the summary dialog.
 */
package com.galratec.coway.ui.carpoolingInstant;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.galratec.coway.R;
import com.galratec.coway.ui.common.AfterStartCarpoolingLinear;
import com.galratec.coway.ui.common.MyTimer;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;
import com.galratec.coway.util.Util;

import java.text.DecimalFormat;
import java.util.HashMap;

public class MainMapActivity extends BuildPairCodeMapActivity implements
		AfterStartCarpoolingLinear.StartEventListener {

	/**
	 * Formats kilometres with two decimals and a leading zero, e.g. 1234.5 m gives 1.2345 km and
	 * "1.23", 50 m gives "0.05".
	 */
	private DecimalFormat dFormat = new DecimalFormat("#0.00");

	/**
	 * These popups are static, so they are shared across activity instances. Each is set back to
	 * null when the last carpool ends, and the urgency popup also when the screen that built it is
	 * destroyed.
	 */
	public static PopupWindow carryDataPopup;
	public static PopupWindow urgencyPopup;
	/**
	 * Panel shown while startlist has entries; this activity is its start-event listener.
	 */
	private AfterStartCarpoolingLinear LinearAfterStart;
	/**
	 * Position where the current trip data began; the shown distance and the parking check both
	 * measure from it. Being static, it outlives this screen.
	 */
	private static Location startLocation;
	/**
	 * Set only in onStop when the app is in the background, so onResume cancels a notification
	 * only after that has happened.
	 */
	private NotificationManager notificationManager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		havePhone();
		LinearAfterStart = (AfterStartCarpoolingLinear) findViewById(R.id.after_start);
		LinearAfterStart.setStartEventListener(MainMapActivity.this);
		judgeHaveDate();

	}

	/**
	 * Acts only when the intent flag is -1; the default 0 means no partner contacted this screen.
	 * Capacity differs by role: a passenger accepts only with no pending code and no started
	 * partner, an online driver compares against personNum, an offline driver against
	 * mApplication.maxPersonNum. Example: online driver, personNum 3, one code and one started
	 * partner gives 2 < 3, so the contact is accepted.
	 */
	private void havePhone() {
		int havePhoneForStart = getIntent().getIntExtra("flag", 0);
		if (havePhoneForStart == -1) {
			havePhoneFlag = true;
			if (isPassenger) {
				if (mApplication.codelist.size() + mApplication.startlist.size() < 1) {
					String carpoolFrom = getIntent().getStringExtra(
							"carpoolFrom");
					// Display form drops a fixed suffix and turns "$" into "@"; the raw id, not
					// this form, is the carpoolName key that agreeCarryStart later reads.
					String carpoolFromDisplay = carpoolFrom.replace(
							"@203.0.113.10", "").replace("$", "@");
					Toast.makeText(this,
							getString(R.string.contact_user, carpoolFromDisplay),
							Toast.LENGTH_LONG).show();
					String carpoolFromName = getIntent().getStringExtra(
							"carpoolFromName");
					String phoneNum = getIntent().getStringExtra("phoneNum");
					mApplication.carpoolName.put(carpoolFrom, carpoolFromName);
					setPhoneStateListener(phoneNum, carpoolFrom);
				}
			} else {
				if (mApplication.isOnLine) {
					if (mApplication.codelist.size() + mApplication.startlist.size() < personNum) {
						String carpoolFrom = getIntent().getStringExtra(
								"carpoolFrom");
						String carpoolFromDisplay = carpoolFrom.replace(
								"@203.0.113.10", "").replace("$", "@");
						Toast.makeText(
								this,
								getString(R.string.contact_user, carpoolFromDisplay),
								Toast.LENGTH_LONG).show();
						String carpoolFromName = getIntent().getStringExtra(
								"carpoolFromName");
						String phoneNum = getIntent()
								.getStringExtra("phoneNum");
						mApplication.carpoolName
								.put(carpoolFrom, carpoolFromName);
						setPhoneStateListener(phoneNum, carpoolFrom);
					}
				} else {
					if (mApplication.codelist.size() + mApplication.startlist.size() < mApplication.maxPersonNum) {
						String carpoolFrom = getIntent().getStringExtra(
								"carpoolFrom");
						String carpoolFromDisplay = carpoolFrom.replace(
								"@203.0.113.10", "").replace("$", "@");
						Toast.makeText(
								this,
								getString(R.string.contact_user, carpoolFromDisplay),
								Toast.LENGTH_LONG).show();
						String carpoolFromName = getIntent().getStringExtra(
								"carpoolFromName");
						String phoneNum = getIntent()
								.getStringExtra("phoneNum");
						mApplication.carpoolName
								.put(carpoolFrom, carpoolFromName);
						setPhoneStateListener(phoneNum, carpoolFrom);
					}
				}
			}
		}
	}

	/**
	 * isCarpooling follows codelist alone; the after-start panel is only ever shown here, never
	 * hidden.
	 */
	private void judgeHaveDate() {
		if (mApplication.codelist.size() > 0) {
			mApplication.isCarpooling = true;
			BtnCode.setVisibility(View.VISIBLE);
		} else {
			mApplication.isCarpooling = false;
		}

		if (mApplication.startlist.size() > 0) {
			LinearAfterStart.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 关闭弹窗
		if (carryDataPopup != null && carryDataPopup.isShowing()) {
			carryDataPopup.dismiss();
		}
	}

	@Override
	public void agreeCarryStart(String carpoolStartFrom) {
		LinearAfterStart.setVisibility(View.VISIBLE);

		// The "email" key is what EndCarry reads back to notify each partner; the name is null if
		// havePhone never stored one.
		HashMap<String, String> startMap = new HashMap<String, String>();
		startMap.put("email", carpoolStartFrom);
		startMap.put("name", mApplication.carpoolName.get(carpoolStartFrom));
		mApplication.startlist.add(startMap);

		// Geocoding is only requested here; the pop-up built next uses whatever desAddress holds
		// at that moment.
		mkSearch.reverseGeocode(myPoint);
		initCarryDataPopup(myPoint);

		offLine();

		super.agreeCarryStart(carpoolStartFrom);
	}

	private void initCarryDataPopup(final GeoPoint geoPoint) {
		// A partner started while a trip runs replaces the trip data, so the earlier timer and
		// pop-up end here.
		if (dataView != null && dataView.myTimer != null) {
			dataView.myTimer.stop();
		}
		if (carryDataPopup != null && carryDataPopup.isShowing()) {
			carryDataPopup.dismiss();
		}
		dataView = new CarryDataView();
		View contentView = mInflater.inflate(R.layout.carry_data_popup, null);
		carryDataPopup = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		dataView.carryTime = (TextView) contentView
				.findViewById(R.id.carry_time);
		dataView.carryJourney = (TextView) contentView
				.findViewById(R.id.carry_journey);
		dataView.carryLocation = (TextView) contentView
				.findViewById(R.id.carry_location);

		// Starts the parking clock that the timer's stop check measures from.
		mApplication.stopTimes = System.currentTimeMillis();

		MyTimer myTimer = new MyTimer(false, 0, new MyTimer.TimerListener() {

			@Override
			public void timeRun(boolean reverse, long seconds) {
				// Only forward-counting ticks update the display.
				if (!reverse) {

					DecimalFormat decimalFormat = new DecimalFormat("#00");
					// seconds is split into hours, minutes and seconds. For example, 3725 gives
					// 01:02:05.
					long hour = seconds / 3600;
					long minute = seconds % 3600 / 60;
					long second = seconds % 3600 % 60;
					dataView.carryTime.setText(Html.fromHtml(getResources()
							.getString(R.string.carry_time,
									decimalFormat.format(hour),
									decimalFormat.format(minute),
									decimalFormat.format(second))));

					// Parking overtime minutes become seconds. The check fires when the whole
					// seconds since stopTimes are a nonzero multiple of it: with 5 minutes,
					// delayRefresh is 300 and it fires at 300, 600 and so on after the last reset.
					// Zero or less turns the check off.
					long delayRefresh = shared.getParkingOvertime() * 60;// 停车计时分钟后刷新
					// 位移超过100米刷新
					if (delayRefresh > 0 && mApplication.stopTimes > 0
							&& System.currentTimeMillis() / 1000
									- mApplication.stopTimes / 1000 != 0
							&& (System.currentTimeMillis() / 1000
									- mApplication.stopTimes / 1000)
									% delayRefresh == 0) {
						float distance = 0;
						if (startLocation != null && myLocation != null) {
							distance = startLocation.distanceTo(myLocation) / 1000;// km
						}
						// Under 0.1 km from startLocation counts as parked and raises the alert;
						// farther means the car moved, so the clock restarts. With either location
						// null, distance stays 0 and counts as parked.
						if (distance < 0.1) {
							showDelayDialog(myPoint);
						} else {
							mApplication.stopTimes = System.currentTimeMillis();
						}

					}

				}

			}

		});
		dataView.myTimer = myTimer;
		dataView.myTimer.start();

		dataView.carryJourney.setText(Html.fromHtml(getResources().getString(
				R.string.carry_journey, "0.00")));
		dataView.carryLocation.setText(Html.fromHtml(getResources().getString(
				R.string.carry_location, desAddress,
				geoPoint.getLatitudeE6() / 1E6, geoPoint.getLongitudeE6() / 1E6)));

		// 更新当前位置为开始位置，用于停车计时
		if (myLocation != null) {
			// A copy, so later changes to myLocation don't move the start point.
			startLocation = new Location(myLocation);
		}
	}

	@Override
	public void updateCarryDate(GeoPoint geoPoint) {
		super.updateCarryDate(geoPoint);

		if (dataView != null) {
			String distance = "0.00";
			if (startLocation != null) {
				// Straight-line distance from the start point in km, e.g. 2500 m gives "2.50".
				distance = dFormat
						.format(startLocation.distanceTo(myLocation) / 1000);// km
			}
			mkSearch.reverseGeocode(geoPoint);
			dataView.carryJourney.setText(Html.fromHtml(getResources()
					.getString(R.string.carry_journey, distance)));
			dataView.carryLocation.setText(Html.fromHtml(getResources()
					.getString(R.string.carry_location, desAddress,
							geoPoint.getLatitudeE6() / 1E6,
							geoPoint.getLongitudeE6() / 1E6)));

			mApplication.stopTimes = System.currentTimeMillis();
		}

	}

	/**
	 * Delay alarm minutes become milliseconds; a positive value opens CarpoolDialog with E6
	 * coordinates and the address, otherwise the urgency call goes out at once with them in the
	 * message.
	 */
	private void showDelayDialog(final GeoPoint geoPoint) {
		int delaytime = shared.getDelayAlarmTime() * 60 * 1000;
		if(delaytime>0){
			Intent delayIntent = new Intent(MainMapActivity.this,
					CarpoolDialog.class);
			delayIntent.putExtra("Latitude", geoPoint.getLatitudeE6());
			delayIntent.putExtra("Longitude", geoPoint.getLongitudeE6());
			delayIntent.putExtra("desAddress", desAddress);
			startActivity(delayIntent);
		}else{
			Util.callUrgency(getApplicationContext(), getString(R.string.urgency_msg, desAddress,
					geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6()),shared);
		}
	}

	/**
	 * Sends the end message to every started partner, and as passenger records history for each.
	 * The lists are cleared before commontCarryEnd so its empty-list branch always runs and opens
	 * the summary.
	 */
	@Override
	public void EndCarry() {
		for (int i = 0; i < mApplication.startlist.size(); i++) {
				carpool(mApplication.startlist.get(i).get("email"),
						"coway.carpool.end");
			if (isPassenger) {
				insertHistory(mApplication.startlist.get(i).get("email"));
			}
		}
		mApplication.startlist.clear();
		mApplication.carpoolName.clear();
		commontCarryEnd();
	}

	@Override
	public void CarryEnd(String carryEndWith) {
		super.CarryEnd(carryEndWith);
		if (mApplication.startlist.size() <= 0) {
			if (dataView != null && dataView.myTimer != null) {
				dataView.myTimer.stop();
				dataView = null;
			}
			LinearAfterStart.setVisibility(View.GONE);
			if (carryDataPopup != null && carryDataPopup.isShowing()) {
				carryDataPopup.dismiss();
				// Cleared so the next start builds a fresh pop-up.
				carryDataPopup = null;
			}
			if(urgencyPopup != null && urgencyPopup.isShowing()){
				urgencyPopup.dismiss();
				urgencyPopup = null;
			}
		}

	}

	private void commontCarryEnd() {
		if (mApplication.startlist.size() <= 0) {
			if (dataView != null && dataView.myTimer != null) {
				dataView.myTimer.stop();
				dataView = null;
			}
			LinearAfterStart.setVisibility(View.GONE);
			if (carryDataPopup != null && carryDataPopup.isShowing()) {
				carryDataPopup.dismiss();
				carryDataPopup = null;
			}
			if(urgencyPopup != null && urgencyPopup.isShowing()){
				urgencyPopup.dismiss();
				urgencyPopup = null;
			}

			// Summary dialog told the role and flag 1.
			Intent historyIntent = new Intent(MainMapActivity.this,
					CarpoolDialog.class);
			historyIntent.putExtra("role", isPassenger);
			historyIntent.putExtra("flag", 1);
			startActivity(historyIntent);
		}
	}

	@Override
	public void ShowCarryDate(View parent) {
		if (carryDataPopup != null) {
			if (carryDataPopup.isShowing()) {
				carryDataPopup.dismiss();
			} else {
				int x = getResources().getDimensionPixelSize(
						R.dimen.popup_right);
				int y = getResources().getDimensionPixelSize(R.dimen.popup_top);
				// Anchored at the top right of the my-location view, offset by the popup
				// dimensions.
				carryDataPopup.showAtLocation(
						(View) findViewById(R.id.mylocation),
						Gravity.TOP | Gravity.RIGHT, x, y);
			}
		}
	}

	@Override
	public void Urgency(View parent) {
		// Created on first use and reused after that while this screen lives.
		if (urgencyPopup == null) {
			urgencyPopup = initUrgency(shared);
		}
		if (urgencyPopup.isShowing()) {
			urgencyPopup.dismiss();
		} else {
			int x = getResources().getDimensionPixelSize(R.dimen.popup_right);
			int y = getResources().getDimensionPixelSize(R.dimen.popup_top);
			urgencyPopup.showAtLocation((View) findViewById(R.id.mylocation),
					Gravity.TOP | Gravity.RIGHT, x, y);
		}

	}

	/**
	 * The urgency button reads myPoint and desAddress at tap time, not when the pop-up is built;
	 * cancel dismisses through the captured local window.
	 */
	private PopupWindow initUrgency(final SharedPreferenceUtils shared) {
		View contentView = mInflater.inflate(R.layout.urgency_popup, null);
		final PopupWindow urgencyPopup = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		urgencyPopup.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.carry_date_bg));

		Button urgencyBtn = (Button) contentView.findViewById(R.id.urgency);
		Button cancelBtn = (Button) contentView.findViewById(R.id.cancel);

		urgencyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.callUrgency(MainMapActivity.this, getString(R.string.urgency_msg,
						desAddress, myPoint.getLatitudeE6(),
						myPoint.getLongitudeE6()),shared);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				urgencyPopup.dismiss();
			}
		});
		return urgencyPopup;
	}

	/**
	 * Holds the running trip's timer and text views; a non-null dataView means a trip display is
	 * live.
	 */
	public class CarryDataView {
		public MyTimer myTimer;
		public TextView carryTime;
		public TextView carryJourney;
		public TextView carryLocation;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The notification is posted only when the whole app has gone to the background, not for a
		// switch between its own screens.
		if(Util.isAppOnBackground(this)){
			notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
			Util.backgroudNotification(this, mApplication, notificationManager);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The urgency pop-up's button reads this screen's address and position, so it goes with this
		// screen; a later one builds its own on first use.
		if (urgencyPopup != null && urgencyPopup.getContentView().getContext() == this) {
			urgencyPopup.dismiss();
			urgencyPopup = null;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(notificationManager != null){
			// Clears notification 1 on return to this screen.
			notificationManager.cancel(1);
		}
	}

}
