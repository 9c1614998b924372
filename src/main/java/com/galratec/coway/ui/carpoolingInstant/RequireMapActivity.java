/*
 * Drives the instant carpooling map screen, where a passenger or driver publishes a trip request,
 * browses matching users and calls one of them. Menu and form actions build parameter arrays that
 * AsyncHandle sends under numeric flags; the replies come back into receivePoint or changStatus,
 * which rebuild the marker overlay and the reminder banner. A published request is copied into
 * static fields, so a later instance of the screen can publish it again, and destinations are
 * saved by name in a per-email database. The form views, the destination marker and the detail
 * popup are created lazily on first use and reused after that.
 */
package com.galratec.coway.ui.carpoolingInstant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.galratec.coway.R;
import com.galratec.coway.comm.AsyncHandle;
import com.galratec.coway.comm.DataBaseHelper;
import com.galratec.coway.ui.common.CreditView;
import com.galratec.coway.ui.detailInfo.DetailInfo;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequireMapActivity extends BaseMapActivity implements OnClickListener {
	
	/**
	 * Holds the request form's input views once initCarpoolingLayout has run; it stays null until
	 * then, and the listeners and receivePoint read the form through it.
	 */
	private CarpoolingRequireLayout carpoolingRequireLayout;//编辑全部需求控件集合 
	private Dialog dialogCarpoolingRequire;
	private PopupWindow menuPopup;
	private TextView mDisplayChoice;
	private TextView offLine;
	
	public String email;
	public String userName = "";
	public String myPhoneNum = "";
	public String cowayId;
	/**
	 * Passenger and driver modes decide labels, the passenger-count limits, the roleFlag sent to
	 * the server (0 passenger, 1 driver) and the call quota.
	 */
	public boolean isPassenger = true;
	public int personNum;
	/**
	 * Sent as "range" and "destinationRange" with every nearby or publish request.
	 */
	public int range = 5;
	public int desRange = 5;
	public SharedPreferenceUtils shared;
	public DataBaseHelper dataBase;

	private TextView tvRemind;
	private ImageView desMark;
	/**
	 * True while the user is picking a destination by tapping the map, with the select and give-up
	 * bar visible.
	 */
	public boolean selectDestination = false;
	public View detailInfo;
	private Dialog dialogHaveDestination;
	private CarpoolingDetailInfo carpoolingDetailInfo;
	/**
	 * These fields are static, so the last published request outlives this activity instance; the
	 * "display_choice" menu item publishes them again and onCreate seeds personNum from
	 * tempPersonNum.
	 */
	private static float tempPay;
	private static boolean tempIsTaxi;
	private static int tempPersonNum;
	private static String tempDestination;
	/**
	 * Destination coordinates in degrees; both at 0 means no destination is chosen, and the form's
	 * publish button rejects that case.
	 */
	private double desLatitude, desLongitude;
	private static double tempDesLatitude, tempDesLongitude;
	private static GeoPoint tempdesgeoPoint;
	private static boolean isRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		email = mApplication.email;
		userName = mApplication.userName;
		cowayId = getIntent().getStringExtra("cowayId");
		if (mApplication.roleFlag == 0) {	
			isPassenger = true;
		} else if(mApplication.roleFlag == 2) {
			isPassenger = true;
		} else if(mApplication.roleFlag == 1) {
			isPassenger = false;
		}
		myPhoneNum = mApplication.myPhoneNum;
		personNum = tempPersonNum;
		dataBase = new DataBaseHelper(this, email);
		shared = SharedPreferenceUtils.getIntance(this, email);
	}

	@Override
	protected void initView() {
		super.initView();
		tvRemind = (TextView) findViewById(R.id.text_remind);
		// Selecting the banner lets a marquee-style TextView scroll its text.
		tvRemind.setSelected(true);

		ImageView ImagePreviousGray = (ImageView) findViewById(R.id.previous_gray);
		ImagePreviousGray.setOnClickListener(this);

		ImageView ImageNextGray = (ImageView) findViewById(R.id.next_gray);
		ImageNextGray.setOnClickListener(this);

		Button BtnSelect = (Button) findViewById(R.id.select_it);
		BtnSelect.setOnClickListener(this);

		Button BtnGiveUp = (Button) findViewById(R.id.give_up);
		BtnGiveUp.setOnClickListener(this);

		ImageView ImageMenu = (ImageView) findViewById(R.id.menu);
		ImageMenu.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper opened in onCreate.
		dataBase.close();
	}

	/**
	 * Index of the marker shown last; the arrow buttons step it, and showCarpoolingInfo overwrites
	 * it with the index it is given.
	 */
	private int onTapIndex = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previous_gray:
			// The arrows wrap around: with 3 markers, previous from index 0 goes to 2, and next
			// from 2 goes back to 0.
			if (myList.size() > 0) {
				onTapIndex = onTapIndex - 1 < 0 ? myList.size() - 1
						: --onTapIndex;
				myOverLayItem.onTap(onTapIndex);
			}
			break;
		case R.id.next_gray:
			if (myList.size() > 0) {
				onTapIndex = onTapIndex + 1 > myList.size() - 1 ? 0
						: ++onTapIndex;
				myOverLayItem.onTap(onTapIndex);
			}
			break;
		case R.id.menu:
			// The menu stays blocked until both the user name and the phone number are known; the
			// toast says data was not fetched because of the network.
			if (userName.equals("") || myPhoneNum.equals("")) {
				Toast.makeText(RequireMapActivity.this, "对不起，由于网络原因，您有数据未获取，不能进行相关操作", Toast.LENGTH_SHORT).show();
				break;
			}
			showMenuPopup(v);
			break;
		case R.id.select_it:
			getSelectDestination();
			break;
		case R.id.give_up:
			// Giving up on a map pick puts the marker back on the last published destination when
			// online, or hides it when offline, and then leaves pick mode.
			if(mApplication.isOnLine)
				selectDestination(tempdesgeoPoint);
			else
				if (desMark != null)
					desMark.setVisibility(View.GONE);
			selectDestination = false;
			findViewById(R.id.linear1).setVisibility(View.GONE);
			
			break;
		}
	}

	/**
	 * Handles the four menu entries; each one closes the popup after its work.
	 */
	private OnClickListener menuPopupClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.display_choice:
				isRefresh = true;
				// The coordinates must be restored before onLine, because onLine reads
				// desLongitude and desLatitude from these fields and not from the params array.
				desLatitude = tempDesLatitude;
				desLongitude = tempDesLongitude;
				// Params follow onLine's order: person count, pay, taxi as 1 or 0, destination
				// text.
				onLine(new Object[] { tempPersonNum, tempPay, (tempIsTaxi?1:0), tempDestination });
				personNum = tempPersonNum;
				mApplication.desAddress = tempDestination;
				mApplication.personNum = personNum;
				menuPopup.dismiss();
				break;
				
			case R.id.select_route:
				// Clearing the coordinates makes the form's publish button refuse to send until a
				// new destination is chosen; the form fields are reset only if the form already
				// exists, since initCarpoolingLayout sets its own defaults.
				desLatitude = 0;
				desLongitude = 0;
				if(carpoolingRequireLayout != null) {
					carpoolingRequireLayout.etPersonNum.setText("1");
					carpoolingRequireLayout.etDestination.setText("");
					carpoolingRequireLayout.etPay.setText("0");
					carpoolingRequireLayout.cbTaxi.setChecked(false);
				}
				showCarPoolingDialog();
				menuPopup.dismiss();
				break;
				
			case R.id.offline:
				offLine();
				menuPopup.dismiss();
				break;
				
			case R.id.nearby:
				getNearBy();
				menuPopup.dismiss();
				break;
			}
		}
	};

	/**
	 * Builds the popup once and reuses it; every call refreshes which entries apply and toggles
	 * the popup between shown and hidden.
	 */
	private void showMenuPopup(View parent) {
		if (menuPopup == null) {
			View contentView = RequireMapActivity.this.getLayoutInflater().inflate(R.layout.menu_popup, null);
			menuPopup = new PopupWindow(contentView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			menuPopup.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.carpool_menu));
			menuPopup.setOutsideTouchable(true);
			mDisplayChoice = (TextView) contentView.findViewById(R.id.display_choice);
			mDisplayChoice.setOnClickListener(menuPopupClickListener);
			TextView mSelectRoute = (TextView) contentView.findViewById(R.id.select_route);
			mSelectRoute.setOnClickListener(menuPopupClickListener);
			offLine = (TextView) contentView.findViewById(R.id.offline);
			offLine.setOnClickListener(menuPopupClickListener);
			TextView mNearBy = (TextView) contentView.findViewById(R.id.nearby);
			mNearBy.setOnClickListener(menuPopupClickListener);
		}

		// Republishing the stored request only makes sense while online, and going offline only
		// while online, so those entries are hidden or disabled otherwise.
		if (mApplication.isOnLine)
			mDisplayChoice.setVisibility(View.VISIBLE);
		else
			mDisplayChoice.setVisibility(View.GONE);
		offLine.setClickable(mApplication.isOnLine);
		offLine.setEnabled(mApplication.isOnLine);

		if (menuPopup.isShowing()) {
			menuPopup.dismiss();
		} else {
			// Anchors the popup at the bottom-left, raised by the toolbar height so it sits above
			// the toolbar.
			int y = getResources().getDimensionPixelSize(
					R.dimen.toolbar_height);
			menuPopup.showAtLocation(parent, Gravity.BOTTOM | Gravity.LEFT, 0, y);
		}
	}

	// **********************************CarPooling*******************************************************
	private void showCarPoolingDialog() {
		// Created on first use only; later calls show the same dialog, so the form keeps what was
		// typed.
		if (dialogCarpoolingRequire == null) {
			dialogCarpoolingRequire = new Dialog(this, R.style.Transparent);
			LayoutParams layoutParams = new LayoutParams();
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			// Makes the dialog 15/16 of the screen width, for example 450 px on a 480 px display.
			layoutParams.width = outMetrics.widthPixels * 15 / 16;
			dialogCarpoolingRequire.setContentView(initCarpoolingLayout(),
					layoutParams);
			dialogCarpoolingRequire.setCanceledOnTouchOutside(true);
			// Any dismissal, including an outside tap, puts the marker back on the last published
			// destination when online, or hides it when offline.
			dialogCarpoolingRequire.setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if (mApplication.isOnLine)
								selectDestination(tempdesgeoPoint);
							else
								if (desMark != null)
									desMark.setVisibility(View.GONE);
						}
					});
		}

		dialogCarpoolingRequire.show();
	}

	/**
	 * Plain holder for the form's inputs, so the listeners and receivePoint can read them without
	 * repeated lookups.
	 */
	class CarpoolingRequireLayout {
		EditText etPersonNum, etPay, etDestination;
		CheckBox cbTaxi;
	}

	/**
	 * Inflates the request form and swaps its labels for driver mode; the new holder replaces
	 * carpoolingRequireLayout.
	 */
	private View initCarpoolingLayout() {
		View layout = getLayoutInflater().inflate(
				R.layout.fill_in_request_dialog, null);

		TextView checkBoxTxt = (TextView) layout.findViewById(R.id.textView6);
		CheckBox cbTaxi = (CheckBox) layout.findViewById(R.id.checkBox1);
		EditText etPay = (EditText) layout.findViewById(R.id.editText3);
		// Limits the pay field to 5 characters.
		InputFilter[] filters = { new InputFilter.LengthFilter(5) };
		etPay.setFilters(filters);
		TextView dialogTitle = (TextView) layout.findViewById(R.id.textView1);
		etPay.setText("0");

		if (!isPassenger) {
			dialogTitle.setText(
					getResources().getString(R.string.current_offer)
							.toString());

			TextView d_offer = (TextView) layout.findViewById(R.id.driver_offer);
			d_offer.setText(R.string.offer_num_f);
			d_offer.setVisibility(View.VISIBLE);
			((TextView) layout.findViewById(R.id.textView2)).setText(R.string.offer_num);
			((TextView) layout.findViewById(R.id.textView4)).setText(R.string.willing_get);
			checkBoxTxt.setText(
					getResources().getString(R.string.is_texi).toString());
		}

		layout.findViewById(R.id.customer_minus).setOnClickListener(carpoolingRequireClickListener);
		layout.findViewById(R.id.customer_plus).setOnClickListener(carpoolingRequireClickListener);
		EditText etPersonNum = (EditText) layout.findViewById(R.id.editText1);
		etPersonNum.setText("1");
		EditText etDestination = (EditText) layout.findViewById(R.id.editText2);
		ImageView selectDes = (ImageView) layout.findViewById(R.id.image_selectDes);
		selectDes.setOnClickListener(carpoolingRequireClickListener);
		Button btnOn = (Button) layout.findViewById(R.id.online);
		btnOn.setOnClickListener(carpoolingRequireClickListener);

		carpoolingRequireLayout = new CarpoolingRequireLayout();
		carpoolingRequireLayout.etPersonNum = etPersonNum;
		carpoolingRequireLayout.etDestination = etDestination;
		carpoolingRequireLayout.etPay = etPay;
		carpoolingRequireLayout.cbTaxi = cbTaxi;
		return layout;
	}

	/**
	 * Handles the form's count buttons, destination picker and publish button.
	 */
	private OnClickListener carpoolingRequireClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.customer_minus:
				// The count never drops below 1: from 1 it goes to 0 and is clamped back to 1, and
				// from 3 it goes to 2.
				int minusNum = Integer.parseInt((carpoolingRequireLayout.etPersonNum).getText().toString());
				(carpoolingRequireLayout.etPersonNum).setText(""
						+ (((--minusNum) <= 1) ? 1 : minusNum));
				break;
			case R.id.customer_plus:
				int plusNum = Integer.parseInt((carpoolingRequireLayout.etPersonNum).getText().toString());
				// Passengers are capped at 5 (4 becomes 5, and 5 stays 5); drivers are capped at
				// mApplication.maxPersonNum.
				if (isPassenger) {
					(carpoolingRequireLayout.etPersonNum).setText(""
							+ (((++plusNum) >= 5) ? 5 : plusNum));
				} else {
					++plusNum;
					if (plusNum >= mApplication.maxPersonNum)
						plusNum = mApplication.maxPersonNum;
					
					(carpoolingRequireLayout.etPersonNum).setText("" + plusNum);
				}
				break;
			case R.id.image_selectDes:
				toSelectDestination();
				break;
			case R.id.online:

				int peopleNum = Integer.parseInt((carpoolingRequireLayout.etPersonNum).getText().toString());
				String strPay = carpoolingRequireLayout.etPay.getText().toString();
				// An empty pay field counts as 0.
				if ("".equals(strPay))
					strPay = "0";
				float offer = Float.parseFloat(strPay);
				boolean taix = carpoolingRequireLayout.cbTaxi.isChecked();
				System.out.println("dfas = " + carpoolingRequireLayout.cbTaxi.isChecked());
				String destination = carpoolingRequireLayout.etDestination.getText().toString().trim();
				// Publishing needs both a non-zero coordinate and a non-empty destination; the
				// dialog is dismissed either way, and personNum changes only when the request is
				// sent.
				if ((desLatitude != 0 || desLongitude != 0) && !destination.equals("")) {
					onLine(new Object[] { peopleNum, offer, (taix?1:0), destination });
					personNum = peopleNum;
				} else
					Toast.makeText(RequireMapActivity.this, 
							getResources().getString(R.string.please_fill_full), Toast.LENGTH_LONG).show();
				
				dialogCarpoolingRequire.dismiss();

				break;
			}
		}
	};

	/**
	 * With saved destinations, shows a list whose first row starts a map pick and whose other rows
	 * fill the form from the database; with none, it goes straight to a map pick.
	 */
	private void toSelectDestination() {
		Cursor cursor = dataBase.queryAllDestination();
		if (cursor != null && cursor.getCount() != 0) {
			ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map1 = new HashMap<String, String>();
			// The first row carries empty coordinates, which are never parsed because position 0
			// is handled separately.
			map1.put("name", getResources().getString(R.string.select_from_map));
			map1.put("desLatitude", "");
			map1.put("desLongitude", "");
			items.add(map1);
			// Rewinds before the loop so moveToNext starts at the first row, whatever position the
			// cursor was left at.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", cursor.getString(cursor.getColumnIndex("name")));
				map.put("desLatitude", cursor.getString(cursor.getColumnIndex("desLatitude")));
				map.put("desLongitude", cursor.getString(cursor.getColumnIndex("desLongitude")));
				items.add(map);
			}
			showHaveDestination(items);
		} else {
			// Zeroing the map point makes getSelectDestination reject the pick until the user taps
			// a spot on the map.
			myOverLayItem.desGeoPoint.setLatitudeE6(0);
			myOverLayItem.desGeoPoint.setLongitudeE6(0);
			selectDestination = true;
			findViewById(R.id.linear1).setVisibility(View.VISIBLE);
			// The form is dismissed so the map can be tapped; getSelectDestination shows it again
			// once a name is entered.
			dialogCarpoolingRequire.dismiss();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Lists the saved destinations; picking a saved row fills the form's text and coordinates and
	 * keeps the form open.
	 */
	private void showHaveDestination(final ArrayList<HashMap<String, String>> items) {
		ListView ItemsView = new ListView(RequireMapActivity.this);
		CarpoolingPopupListAdapter adapter = new CarpoolingPopupListAdapter(this, dataBase, items, 0);
		ItemsView.setAdapter(adapter);
		ItemsView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					myOverLayItem.desGeoPoint.setLatitudeE6(0);
					myOverLayItem.desGeoPoint.setLongitudeE6(0);
					selectDestination = true;
					findViewById(R.id.linear1).setVisibility(View.VISIBLE);
					dialogCarpoolingRequire.dismiss();
				} else {
					carpoolingRequireLayout.etDestination.setText(items.get(position).get("name"));
					// The stored coordinates are parsed back from strings into degrees.
					desLatitude = Double.parseDouble(items.get(position).get("desLatitude"));
					desLongitude = Double.parseDouble(items.get(position).get("desLongitude"));
				}
				dialogHaveDestination.dismiss();
			}
		});

		dialogHaveDestination = new Dialog(this);
		dialogHaveDestination.setCanceledOnTouchOutside(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(ItemsView);
		builder.setIcon(R.drawable.ic_dialog_menu_generic);
		builder.setTitle(R.string.destination);
		dialogHaveDestination = builder.create();
		dialogHaveDestination.show();

	}

	/**
	 * Creates the destination marker view and adds it to the map; it starts hidden when offline.
	 */
	private void DesMark() {
		desMark = new ImageView(this);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		desMark.setLayoutParams(layoutParams);
		desMark.setImageResource(R.drawable.go_to);
		mMapView.addView(desMark);
		desMark.setVisibility(mApplication.isOnLine ? View.VISIBLE : View.GONE);
	}

	/**
	 * Creates the marker on first use, asks mkSearch to reverse-geocode the point, and pins the
	 * marker so its bottom centre sits on that point.
	 */
	public void selectDestination(GeoPoint geoPoint) {
		if (desMark == null)
			DesMark();
		mkSearch.reverseGeocode(geoPoint);
		mMapView.updateViewLayout(desMark, new MapView.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						geoPoint, MapView.LayoutParams.BOTTOM_CENTER));
		desMark.setVisibility(View.VISIBLE);
	}

	/**
	 * Turns the tapped map point from micro-degrees into degrees, e.g. 39915000 becomes 39.915,
	 * then asks for a name for it.
	 */
	private void getSelectDestination() {
		desLatitude = myOverLayItem.desGeoPoint.getLatitudeE6() / 1e6;
		desLongitude = myOverLayItem.desGeoPoint.getLongitudeE6() / 1e6;
		// (0, 0) is the value toSelectDestination sets before a pick, so it means no spot has been
		// tapped yet.
		if ((desLatitude == 0 && desLongitude == 0))
			Toast.makeText(RequireMapActivity.this, R.string.please_select,
					Toast.LENGTH_SHORT).show();
		else {
			final EditText edDestination = new EditText(this);
			edDestination.setSingleLine(true);
			edDestination.setText(desAddress);
			new AlertDialog.Builder(this)
					.setTitle(R.string.address_name)
					.setView(edDestination)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A blank name is rejected with a toast; a valid one leaves
									// pick mode, writes the name into the form and shows the form
									// again.
									if (edDestination.getText().toString()
											.trim().equals(""))
										Toast.makeText(RequireMapActivity.this,
												R.string.please_fill_in,
												Toast.LENGTH_LONG).show();
									else {
										selectDestination = false;
										String destination = edDestination
												.getText().toString().trim();
										carpoolingRequireLayout.etDestination.setText(destination);
										showCarPoolingDialog();
										findViewById(R.id.linear1).setVisibility(View.GONE);
									}
								}
							}).create().show();
		}
	}

	/**
	 * Holder for the detail popup's views, filled by DetailInfo and read by showCarpoolingInfo and
	 * the popup listener.
	 */
	class CarpoolingDetailInfo {
		ImageButton OtherAvatar, OtherPhone;
		TextView OtherName, OtherDestance, OtherTaix, OtherDestination;
		ImageView OtherSex;
		CreditView creditView;
	}

	/**
	 * Builds the detail popup once and adds it to the map view, where showCarpoolingInfo moves it
	 * to the marker it describes.
	 */
	private void DetailInfo() {
		detailInfo = getLayoutInflater().inflate(R.layout.detail_popup, null);
		CreditView creditView = (CreditView) detailInfo.findViewById(R.id.credit);
		creditView.setStar(5);
		ImageButton OtherAvatar = (ImageButton) detailInfo.findViewById(R.id.avatar);
		ImageButton OtherPhone = (ImageButton) detailInfo.findViewById(R.id.phone);
		TextView OtherName = (TextView) detailInfo.findViewById(R.id.name);
		OtherName.setSelected(true);
		ImageView OtherSex = (ImageView) detailInfo.findViewById(R.id.sex_icon);
		TextView OtherDestance = (TextView) detailInfo.findViewById(R.id.destance);
		TextView OtherTaix = (TextView) detailInfo.findViewById(R.id.taix);
		TextView OtherDestination = (TextView) detailInfo.findViewById(R.id.destination);
		OtherDestination.setSelected(true);
		mMapView.addView(detailInfo);

		carpoolingDetailInfo = new CarpoolingDetailInfo();
		carpoolingDetailInfo.creditView = creditView;
		carpoolingDetailInfo.OtherAvatar = OtherAvatar;
		carpoolingDetailInfo.OtherPhone = OtherPhone;
		carpoolingDetailInfo.OtherName = OtherName;
		carpoolingDetailInfo.OtherSex = OtherSex;
		carpoolingDetailInfo.OtherDestance = OtherDestance;
		carpoolingDetailInfo.OtherTaix = OtherTaix;
		carpoolingDetailInfo.OtherDestination = OtherDestination;

		// 添加监听器
		OtherAvatar.setOnClickListener(carpoolingDetailClickListener);
		OtherPhone.setOnClickListener(carpoolingDetailClickListener);
	}

	/**
	 * The avatar opens the user's profile and the phone button calls them, subject to a limit on
	 * active carpools.
	 */
	private OnClickListener carpoolingDetailClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.avatar:
				Intent detailIntent = new Intent(RequireMapActivity.this, DetailInfo.class);
				// The email comes from the avatar's tag, which showCarpoolingInfo sets for the
				// user on display.
				detailIntent.putExtra("email", carpoolingDetailInfo.OtherAvatar.getTag().toString());
				detailIntent.putExtra("userName", carpoolingDetailInfo.OtherName.getText().toString());
				detailIntent.putExtra("flag", 704);
				startActivity(detailIntent);
				break;

			case R.id.phone:
				if (isPassenger) {
					// The sum of codelist and startlist sizes is checked against a limit: 1 for a
					// passenger, personNum for an online driver, maxPersonNum for an offline
					// driver. With personNum 3 and list sizes 2 and 1, the sum is 3, so the call
					// is refused.
					if (mApplication.codelist.size() + mApplication.startlist.size() >= 1) {
						Toast.makeText(RequireMapActivity.this, R.string.passenger_is_over, Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					if (mApplication.isOnLine) {
						if (mApplication.codelist.size() + mApplication.startlist.size() >= personNum) {
							Toast.makeText(RequireMapActivity.this, R.string.passenger_is_over, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					else {
						if (mApplication.codelist.size() + mApplication.startlist.size() >= mApplication.maxPersonNum) {
							Toast.makeText(RequireMapActivity.this, R.string.passenger_is_over, Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				String phoneNum = carpoolingDetailInfo.OtherPhone.getTag().toString();
				String email = carpoolingDetailInfo.OtherAvatar.getTag().toString();
				String userName = carpoolingDetailInfo.OtherName.getText().toString();
				// Records the other user's name by email before dialing.
				mApplication.carpoolName.put(email, userName);
				callingTo(email, phoneNum);
				addCallTimes();
				break;
			}
		}
	};

	/**
	 * Refuses an empty number; otherwise it dials with ACTION_CALL, which calls at once and needs
	 * the CALL_PHONE permission.
	 */
	public void callingTo(String carpoolTo, String phoneNum) {
		if ("".equals(phoneNum) || email == null) {
			Toast.makeText(this, R.string.no_phonenumber, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent phoneIntent = new Intent();
		phoneIntent.setData(Uri.parse("tel:" + phoneNum));
		phoneIntent.setAction(Intent.ACTION_CALL);
		startActivity(phoneIntent);
	}

	/**
	 * Fills the detail popup from one marker's map, built in receivePoint, and pins it above the
	 * given point; the cast keys must hold Integer values.
	 */
	public void showCarpoolingInfo(HashMap<String, Object> itemPoint, GeoPoint geoPoint, int onTapIndex) {
		this.onTapIndex = onTapIndex;
		if (detailInfo == null)
			DetailInfo();

		mMapView.updateViewLayout(detailInfo, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, geoPoint, MapView.LayoutParams.BOTTOM_CENTER));
		// The photo arrives as Base64 text; when the decoded bytes are not a readable image,
		// createFromStream returns null and the fallback picture is used.
		byte[] byteBuffer = Base64.decode(itemPoint.get("photoByteArrayStr").toString(), Base64.DEFAULT);
		Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(byteBuffer), "photo");
		if (drawable != null)
			carpoolingDetailInfo.OtherAvatar.setBackgroundDrawable(drawable);
		else
			carpoolingDetailInfo.OtherAvatar.setBackgroundResource(R.drawable.unknown);

		carpoolingDetailInfo.OtherAvatar.setTag(itemPoint.get("email"));
		carpoolingDetailInfo.OtherPhone.setTag(itemPoint.get("phoneNumber"));
		carpoolingDetailInfo.OtherName.setText(itemPoint.get("username") + "");
		// Only sex values 1 and 0 change the icon; any other value leaves the previous user's
		// icon.
		if (((Integer) itemPoint.get("sex")) == 1)
			carpoolingDetailInfo.OtherSex.setImageResource(R.drawable.ic_user_famale2);
		else if (((Integer) itemPoint.get("sex")) == 0)
			carpoolingDetailInfo.OtherSex.setImageResource(R.drawable.ic_user_male2);
		carpoolingDetailInfo.OtherDestance.setText(
				getString(R.string.distance_here, itemPoint.get("distance").toString()));
		// A taxi flag of 0 hides the taxi label.
		carpoolingDetailInfo.OtherTaix.setVisibility(((Integer) itemPoint.get("taxi")) == 0?View.GONE:View.VISIBLE);
		carpoolingDetailInfo.OtherDestination.setText(itemPoint.get("destinationDescribe") + "");

		// Converts the user's degree position to the micro-degree integers GeoPoint needs, e.g.
		// 39.915 becomes about 39915000.
		int lat = (int) (Float.valueOf(itemPoint.get("latitude").toString()) * 1e6);
		int lon = (int) (Float.valueOf(itemPoint.get("longitude").toString()) * 1e6);
		carpoolingDetailInfo.OtherDestination.setTag(
				new GeoPoint(lat, lon));
		carpoolingDetailInfo.creditView.setCredit(Float.parseFloat(itemPoint.get("credit") + ""));

		detailInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Requests nearby users with flag 701; the reply reaches receivePoint with that flag.
	 */
	private void getNearBy() {
		AsyncHandle asyncHandle = new AsyncHandle(RequireMapActivity.this,
				new String[] { "email", "roleFlag", "longitude", "latitude",
						"range" }, 701,
				"getNearbyCarpooling");
		// Values go in the same order as the key array above.
		asyncHandle.execute(email, isPassenger ? 0 : 1, mLongitude, mLatitude, range);
	}

	/**
	 * Publishes a request with flag 702 and onlineStatus 1; params must be [person count, pay,
	 * taxi 1 or 0, destination text].
	 */
	private void onLine(Object[] params) {
		AsyncHandle asyncHandle = new AsyncHandle(RequireMapActivity.this,
				new String[] { "email", "roleFlag", "longitude", "latitude",
						"destinationLongitude", "destinationLatitude",
						"passengerNums", "cost", "onlineStatus", "range",
						"destinationRange", "taxi", "destinationDescribe" },
				702, "getIndividualCarpooling");
		asyncHandle.execute(email, isPassenger ? 0 : 1, mLongitude, mLatitude, desLongitude, desLatitude,
				params[0], params[1], 1, range, desRange, params[2], params[3]);
	}

	/**
	 * Sends onlineStatus 0 with flag 703; the reply is read by changStatus.
	 */
	public void offLine() {
		AsyncHandle asyncHandle = new AsyncHandle(RequireMapActivity.this,
				new String[] { "email", "roleFlag", "onlineStatus" },
				703, "changeCarpoolingStatus");
		asyncHandle.execute(email, isPassenger ? 0 : 1, 0);
	}

	/**
	 * Replaces the markers with the users in a JSON array reply, then updates the banner; on flag
	 * 702 it also saves the request for reuse.
	 */
	public void receivePoint(String result, int flag) {
		// The old markers and the open detail popup are cleared first, so stale entries never mix
		// with the new reply.
		if (myList != null)
			myList.clear();

		if (detailInfo != null)
			if (detailInfo.isShown())
				detailInfo.setVisibility(View.GONE);

		try {
			JSONArray jArray = new JSONArray(result);
			// Each getX call throws JSONException if its key is missing, which skips the overlay
			// rebuild and shows the failure toast.
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("email", jObject.getString("email"));
				map.put("roleFlag", jObject.getInt("roleFlag"));
				map.put("lastOnlineTime", jObject.getString("lastOnlineTime"));
				map.put("longitude", jObject.getDouble("longitude"));
				map.put("latitude", jObject.getDouble("latitude"));
				map.put("destinationLongitude",	jObject.getDouble("destinationLongitude"));
				map.put("destinationLatitude",	jObject.getDouble("destinationLatitude"));
				map.put("passengerNums", jObject.getInt("passengerNums"));
				map.put("cost", jObject.getDouble("cost"));
				map.put("taxi", jObject.getInt("taxi"));
				map.put("username", jObject.getString("username"));
				map.put("sex", jObject.getInt("sex"));
				map.put("phoneNumber", jObject.getString("phoneNumber"));
				map.put("photoByteArrayStr", jObject.getString("photoByteArrayStr"));
				DecimalFormat decimalFormat = new DecimalFormat("#0.0");
				// The value is multiplied by 1000 and rounded to one decimal, e.g. 1.23456 becomes
				// "1234.6".
				double distance = jObject.getDouble("distance") * 1000;
				map.put("distance", decimalFormat.format(distance));// 四舍五入
				map.put("credit", jObject.getDouble("credit"));
				map.put("destinationDescribe", jObject.getString("destinationDescribe"));

				myList.add(map);
			}

			myOverLayItem = new MyOverLayItem(marker, myList, this);
			// Replaces the overlay at index 1, so the map's overlay list must already hold at
			// least two entries.
			mMapView.getOverlays().set(1, myOverLayItem);
			mMapView.postInvalidate();

			String remindString = getString(R.string.any_question);
			tvRemind.setText(remindString + "   ");

			switch (flag) {
			case 701:
				if (myList.size() > 0) {
					if (isPassenger)
						tvRemind.append("在您附近有 " + myList.size() + " 辆车发布拼车需求！");
					else
						tvRemind.append("在您附近有 " + myList.size()+ " 人发布拼车需求！");
				}
				break;
			case 702:
				if (myList.size() > 0) {
					if (isPassenger)
						tvRemind.append("在您附近有 " + myList.size() + " 辆车满足您的拼车需求！");
					else
						tvRemind.append("在您附近有 " + myList.size() + " 人满足您的拼车需求！");
				}
				
				// isRefresh is set only by the "display_choice" menu item, which re-publishes the
				// stored static values and may run before the request form was ever built in this
				// instance. The flag is cleared and the method returns before the form fields are
				// read, so a null form is never touched and the saved-destination table is not
				// rewritten.
				if (isRefresh) {
					isRefresh = !isRefresh;
					tempdesgeoPoint = new GeoPoint((int)(desLatitude * 1e6), (int)(desLongitude * 1e6));
					selectDestination(tempdesgeoPoint);
					return;
				}
				
				
				// Copies the sent form into the static fields so "display_choice" can publish it
				// again later; this path needs the form to exist.
				tempPersonNum = Integer.parseInt((carpoolingRequireLayout.etPersonNum).getText().toString());
				String strPay = carpoolingRequireLayout.etPay.getText().toString();
				if ("".equals(strPay))
					strPay = "0";
				tempPay = Float.parseFloat(strPay);
				tempIsTaxi = carpoolingRequireLayout.cbTaxi.isChecked();
				tempDestination = carpoolingRequireLayout.etDestination.getText().toString().trim();
				tempDesLatitude = desLatitude;
				tempDesLongitude = desLongitude;
				
				// The marker is moved to the published destination, which give-up and dialog
				// dismissal later return to.
				tempdesgeoPoint = new GeoPoint((int) (desLatitude * 1e6), (int) (desLongitude * 1e6));
				selectDestination(tempdesgeoPoint);

				// Marks the user online only after the server reply arrives, not when the request
				// is sent.
				mApplication.isOnLine = true;
				mApplication.desAddress = tempDestination;
				mApplication.personNum = tempPersonNum;
				
				// The saved row is keyed by the untrimmed form text, while tempDestination holds
				// the trimmed text.
				String destination = carpoolingRequireLayout.etDestination.getText().toString();
				ContentValues values = new ContentValues();
				values.put("name", destination);
				values.put("desLatitude", desLatitude);
				values.put("desLongitude", desLongitude);
				// Updates the row with the same name if one exists, otherwise inserts it, so each
				// name keeps only its latest coordinates.
				if (dataBase.queryDestination(new String[] { destination }).getCount() != 0) {
					dataBase.updateDestination(values, new String[] { destination });
				} else {
					dataBase.insertDestination(values);
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.on_line_failed, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Reads changeFlag from the offline reply; the online state, markers and popup are reset only
	 * when the flag is true and a destination marker exists.
	 */
	public void changStatus(String result) {
		try {
			boolean changeFlag = new JSONObject(result).getBoolean("changeFlag");
			if (changeFlag) {
				String remindString = getString(R.string.any_question);
				tvRemind.setText(remindString + "   ");
				if (desMark != null) {
					desMark.setVisibility(View.GONE);
					if (detailInfo != null)
						detailInfo.setVisibility(View.GONE);
					mApplication.isOnLine = false;
					myList.clear();
					myOverLayItem = new MyOverLayItem(marker, myList, this);
					mMapView.getOverlays().set(1, myOverLayItem);
					mMapView.postInvalidate();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports a call to the server with flag 12001, sending the user's email and role.
	 */
	public void addCallTimes() {
		AsyncHandle asyncHandle = new AsyncHandle(RequireMapActivity.this,
				new String[] { "email", "roleFlag" }, 12001,
				"addCallTimes");
		asyncHandle.execute(email, isPassenger ? 0 : 1);
	}
}
