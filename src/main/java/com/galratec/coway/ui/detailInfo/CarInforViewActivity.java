/*
 * Lists the cars registered to an account in an expandable list and sends load, delete and
 * set-default requests to the server. Every onResume sends request 601 to reload the list, so
 * returning from the add screen refreshes it. The adapter-facing methods
 * deleteCarinformationResult and setUseFlag send 604 and 605. positionInList carries the chosen
 * row from the request to its result handler and is reset to -1 afterwards. Each result also
 * updates mApplication.maxPersonNum from the car in use and, when flag is 101, the shared role
 * flag.
 */
package com.galratec.coway.ui.detailInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarInforViewActivity extends BaseAsyncActivity {
	private Button addCarInfomation;
	public CarInformationExpanedListAdapter adapter;
	private ExpandableListView expanedList;
	private View  waitForResult;
	private BaseAsyncActivity.AsyncHandle task;
	private List<CarInformation> carList;
	private TextView emptyView;
	private Intent intent;
	private Button btnBack;
	private String email;
	/**
	 * The default, 101, enables adding and role updates. Any other value hides the add button,
	 * turns the empty view into a plain message and skips role changes.
	 */
	public int flag;
	/**
	 * A value of -1 means no row is pending. It is set when a delete or set-default request starts
	 * and read by that request's result handler.
	 */
	private int positionInList=-1;
	private static final int MAX_CAR_NUMBER = 2;
	
	private void enableEvent(){
		btnBack.setClickable(true);
		addCarInfomation.setClickable(true);
	}
	/**
	 * Called before each reload so back and add taps are ignored until a result arrives and
	 * enableEvent runs.
	 */
	private void disableEvent(){
		btnBack.setClickable(false);
		addCarInfomation.setClickable(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		email = getIntent().getStringExtra(CarInformation.EMAIL);
		flag = getIntent().getIntExtra("flag", 101);
		setContentView(R.layout.car_expanded_list);
		initView();
	}
	private void initTitleBar(){
		((TextView)findViewById(R.id.title)).setText(R.string.car_info);

		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CarInforViewActivity.this.finish();
			}
		});
	}
	
	private void initView(){
		initTitleBar();
		expanedList = (ExpandableListView) findViewById(android.R.id.list);
		carList = new ArrayList<CarInformation>(2);
		adapter = new CarInformationExpanedListAdapter(this, carList, email);
		
		addCarInfomation = (Button) findViewById(R.id.btn_right);
		addCarInfomation.setText(R.string.add_car_information);
		addCarInfomation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At most MAX_CAR_NUMBER (2) cars. When one already exists, its plate number goes
				// to the add screen.
				if (carList.size() >= MAX_CAR_NUMBER) {
					Toast.makeText(CarInforViewActivity.this, R.string.reach_the_max_car_number, 1000).show();
				} else {
					intent = new Intent();
					intent.setClass(CarInforViewActivity.this, CarInformationAddOrEditAcitivty.class);
					// When one car is already listed, its plate number is passed to the add screen
					// under EXITS_CAR_PLATE_NUMBER.
					if ( carList.size() > 0) {
						intent.putExtra(CarInformation.EXITS_CAR_PLATE_NUMBER, carList.get(0).getPlateNumber());
					}
					intent.putExtra(CarInformation.EMAIL, email);
					startActivity(intent);
				}
			}
		});
		emptyView = (TextView) findViewById(android.R.id.empty);
		// Tapping the empty placeholder opens the add screen directly. No existing plate number is
		// passed, since the list is empty.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(CarInforViewActivity.this, CarInformationAddOrEditAcitivty.class);
				intent.putExtra(CarInformation.EMAIL, email);
				startActivity(intent);
			}
		});
		expanedList.setAdapter(adapter);
		expanedList.setEmptyView(emptyView);
		carList= new ArrayList<CarInformation>();
		waitForResult = findViewById(R.id.waitForResult);
		if (flag != 101) {
			addCarInfomation.setVisibility(View.INVISIBLE);
			emptyView.setText(R.string.without_car);
			emptyView.setClickable(false);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		disableEvent();
		waitForResult.setVisibility(View.VISIBLE);
		String[] queryKey = new String[] {CarInformation.EMAIL}; 
		task = getAsyncTask(queryKey, 601, "carInfor");
		task.execute(email);
	}
	private void setDataList(String result){
		try {
			
			// A reply of "1" skips parsing and leaves the current list untouched, though the wait
			// view is still hidden.
			if (!"1".equals(result)) {
				
				JSONArray jsonArray = new JSONArray(result);
				// The list is cleared only after the reply parses as an array, so a malformed
				// reply keeps the old list. A JSONException also leaves the wait view showing.
				carList.clear();
				
				for (int i = 0; i < jsonArray.length(); i++) {
					
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					CarInformation newCar = new CarInformation();
					newCar.setCarId(jsonObject.getInt(CarInformation.CARID));
					newCar.setCarStyle(jsonObject.getString(CarInformation.CARSTYLE));
					newCar.setCarType(jsonObject.getInt(CarInformation.CARTYPE));
					newCar.setColor(jsonObject.getInt(CarInformation.CARCOLOR));
					newCar.setRegisterDate(jsonObject.getString(CarInformation.REGISTERTIME));
					newCar.setPlateNumber(jsonObject.getString(CarInformation.PLATENUMBER));
					newCar.setMaxPassenger(jsonObject.getInt(CarInformation.MAXPASSENGER));
					newCar.setRemark(jsonObject.getString(CarInformation.CARREMARKS));
					newCar.setUseState(jsonObject.getInt(CarInformation.USEFLAG));
					
					carList.add(newCar);
					
					// Each car flagged USE_THE_CAR sets maxPersonNum to its passenger limit. If
					// several cars are flagged, the last one in the array wins.
					if (jsonObject.getInt(CarInformation.USEFLAG) == CarInformation.USE_THE_CAR) {
						mApplication.maxPersonNum = jsonObject.getInt(CarInformation.MAXPASSENGER);
					}
				}
				adapter.reset(carList);
			}
			waitForResult.setVisibility(View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void setDeleteCarinformation(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getBoolean(CarInformation.DELETE_FLAG_STR)) {
				// Removes the row saved by deleteCarinformationResult. The first remaining car is
				// then marked in use and supplies maxPersonNum; when no cars remain, maxPersonNum
				// becomes 0.
				carList.remove(positionInList);
				adapter.reset(carList);
				if ( carList.size() > 0) {
					adapter.changedUseFLag(0);
					mApplication.maxPersonNum = carList.get(0).getMaxPassenger();
				} else {
					mApplication.maxPersonNum = 0;
				}
				Toast.makeText(this, R.string.delete_car_informatoin_success, 1000).show();
			} else {
				Toast.makeText(this, R.string.delete_car_informatoin_failure, 1000).show();
			}
			// The index is reset after success or failure, but a JSONException leaves the old
			// index in place.
			positionInList=-1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void deleteCarinformationResult(int positionInList) {
		this.positionInList = positionInList;
		// An out-of-range index is stored, but no request is sent. The car's current use state
		// goes with the delete request.
		if (positionInList > -1 && positionInList < carList.size()) {
			String[] deleteKey = new String[] {CarInformation.EMAIL, CarInformation.CARID, CarInformation.USEFLAG};
			task = getAsyncTask(deleteKey, 604, "deleteACar");
			task.execute(email, carList.get(positionInList).getCarId(), carList.get(positionInList).getUseState());
		}
	}
	public void setChangeUseFlag(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getBoolean(CarInformation.SET_FLAG)) {
				adapter.changedUseFLag(positionInList);
				mApplication.maxPersonNum = carList.get(positionInList).getMaxPassenger();
				Toast.makeText(this, R.string.set_car_as_defautl_use_car_success, 1000).show();
			} else {
				Toast.makeText(this, R.string.dset_car_as_defautl_use_car_failure, 1000).show();
			}
			positionInList=-1;
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
	}
	public void setUseFlag(int positionInList) {
		this.positionInList = positionInList;
		if (positionInList > -1 && positionInList < carList.size()) {
			String[] deleteKey = new String[] {CarInformation.EMAIL, CarInformation.CARID, CarInformation.USEFLAG};
			task = getAsyncTask(deleteKey, 605, "setDefaultUseCar");
			// Always sends USE_THE_CAR for the chosen car. On success, setChangeUseFlag marks that
			// row in the adapter and takes its passenger limit.
			task.execute(email, carList.get(positionInList).getCarId(), CarInformation.USE_THE_CAR);
		}
	}
	@Override
	protected void setOnPostExecute(String result, int requestFlag)
			throws JSONException {
		super.setOnPostExecute(result, requestFlag);
		
		// Any result re-enables the back and add buttons, even when the operation failed.
		enableEvent();
		
		switch (requestFlag) {
		case 601:
			setDataList(result);
			break;
		case 604:
			setDeleteCarinformation(result);
			break;
		case 605:
			setChangeUseFlag(result);
		default:
			break;
		}
		// This checks the field flag, not the request code. With cars present, a role of 0 is
		// raised to 2 and other roles are kept; with no cars, the role drops to 0. changeRole runs
		// in every case.
		if (flag == 101) {
			if (carList.size() > 0) {
				if (CowayActivity.roleFlag == 0) {
					CowayActivity.roleFlag = 2;
					mApplication.roleFlag = 2;
				}
			} else {
				CowayActivity.roleFlag = 0;
				mApplication.roleFlag = 0;
			}
			CowayActivity.changeRole();
		}
	}
	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		enableEvent();
		// Back becomes clickable again, but add stays disabled after a failed request until a
		// later result calls enableEvent.
		addCarInfomation.setClickable(false);
	}
}
