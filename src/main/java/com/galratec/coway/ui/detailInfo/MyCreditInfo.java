/*
 * Shows one user's reputation screen. It requests all credit data for the email and role passed in
 * the intent, parses the reply into a header map and three child lists, and binds them to an
 * expandable list with credit, complaint and evaluation groups. The data load is routed through
 * BaseAsyncActivity's hooks by the id 1101, and an appeal post by 1303. The inner adapter reads
 * the activity's lists and its displayNum counter, so the lists must be filled before the adapter
 * is built. From the complaint group the user can open a dialog to post an appeal, and a
 * successful reply closes that dialog.
 */
package com.galratec.coway.ui.detailInfo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.CreditView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的信誉信息
 */
public class MyCreditInfo extends BaseAsyncActivity {
	/**
	 * Read from the intent's "role" extra, default true. It picks the roleFlag sent to the server
	 * (0 or 1), which complaint rows are built, and the header texts.
	 */
	private boolean isPassenger;// 以乘客身份 为true
	private String email, userName;
	/**
	 * Read from the intent with default 101. Only at 101 does setDetailComplain put an "appeal"
	 * row first in the complaint list, which shifts the title row to position 1.
	 */
	private int flag; // 为 101 时投诉列表显示申辩按钮

	// 异步传输 组件
	private ProgressBar progressBar;
	private TextView waitText;
	private View waitView;

	private ExpandableListView creditInfo;
	private ExpandableListAdapter adapter;
	/**
	 * Caps how many evaluations the third group shows. Each tap on the footer adds 5, so 12
	 * evaluations show 5, then 10, then all 12.
	 */
	private int displayNum = 5;
	/**
	 * Footer view that getGroupView shows only while the evaluation group is expanded and still
	 * hides some rows.
	 */
	private View more;

	/**
	 * Filled while parsing with "name", "credit", "call" and "loadTimes". getHeaderView casts
	 * "call" and "loadTimes" to Double, so they must be stored as doubles.
	 */
	private HashMap<String, Object> mHeaderMap = new HashMap<String, Object>();
	/**
	 * Group titles in the order credit, complaint, evaluation. The adapter maps positions 0, 1 and
	 * 2 to the credit, complaint and opinion lists, so this order must match.
	 */
	private ArrayList<String> mGroupList = new ArrayList<String>();
	private ArrayList<HashMap<String, Object>> mChildListCredit = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mChildListOpinion = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mChildListComplaint = new ArrayList<HashMap<String, Object>>();

	/**
	 * Pattern of the server's "assessTime" strings, milliseconds included. Parse failures are
	 * caught in setOpinion.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");// 时间格式
	/**
	 * Shared by every evaluation in setOpinion: each parsed time is set here and then formatted. A
	 * string that fails to parse therefore shows the time left by the previous entry, or the
	 * creation time for the first.
	 */
	private Calendar mCalendar = Calendar.getInstance();// 日历

	/**
	 * Kept so getCommiteExplainState can dismiss the appeal dialog after a successful post.
	 * showExplainDialog replaces it each time it opens.
	 */
	private Dialog dialogExplain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_credit);

		email = getIntent().getStringExtra("email");
		userName = getIntent().getStringExtra("userName");
		flag = getIntent().getIntExtra("flag", 101);
		isPassenger = getIntent().getBooleanExtra("role", true);

		// initAsyncView must run first, because initView starts the request and setOnPreExecute
		// then touches progressBar and waitText.
		initAsyncView();
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(R.string.my_credit);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		Button back = (Button) findViewById(R.id.btn_left);
		back.setText(R.string.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		creditInfo = (ExpandableListView) findViewById(R.id.credit_info);

		// 隐藏上下渐变盖
		creditInfo.setVerticalFadingEdgeEnabled(false);

		getAllCreditInfo();
	}

	/**
	 * 异步传输界面管理工具
	 */
	private void initAsyncView() {
		// The wait area covers the list until data arrives. getDateSucceed hides it, and
		// getDateFail turns its text into a refresh prompt.
		waitView = findViewById(R.id.wait);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		waitText = (TextView) findViewById(R.id.warm_text);

		// Tapping the wait text re-sends the request, which is how the refresh prompt from
		// getDateFail is acted on.
		waitText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getAllCreditInfo();
			}
		});
	}

	private void getDateIng() {
		progressBar.setVisibility(View.VISIBLE);
		waitText.setText(R.string.read_data);
	}

	/**
	 * The wait view stays visible on failure, with only the spinner hidden, so its text can act as
	 * the retry control.
	 */
	private void getDateFail() {
		progressBar.setVisibility(View.GONE);
		waitText.setText("获取数据失败\n点此刷新！");
	}

	private void getDateSucceed() {
		waitView.setVisibility(View.GONE);
	}

	/**
	 * 向服务器 获取 详细数据信息
	 */
	private void getAllCreditInfo() {
		// The key names line up with the values given to execute. 1101 is the id that the pre,
		// post and failure callbacks switch on to reach getDateIng, getAllData and getDateFail.
		AsyncHandle asyncHandle = getAsyncTask(
				new String[] { "email", "roleFlag" },
				1101, "getAllCreditInfor");
		// roleFlag is 0 for a passenger and 1 otherwise.
		asyncHandle.execute(email, isPassenger ? 0 : 1);
	}

	/**
	 * 获取json数据 ，将数据解析展示
	 *
	 * @param result
	 *            : 返回值json格式 ，传递详细数据
	 * @throws JSONException
	 */
	private void getAllData(String result) throws JSONException {
		// All three parts are fetched before any list is filled, so a reply missing one of them
		// throws JSONException before any state changes.
		JSONObject jObject = new JSONObject(result);
		JSONObject detailCreditJson = jObject.getJSONObject("detailCreditJson");
		JSONObject detailComplainJson = jObject
				.getJSONObject("detailComplainJson");
		JSONArray assessedJsonArray = jObject
				.getJSONArray("assessedJsonArray");

		// These calls must run before getHeaderView, which reads the credit, call and loadTimes
		// values they store in mHeaderMap.
		setDetailCredit(detailCreditJson);
		setDetailComplain(detailComplainJson);
		setOpinion(assessedJsonArray);

		mHeaderMap.put("name", userName);
		mGroupList.add(getString(R.string.credit_information));
		mGroupList.add(getString(R.string.complaint_information));
		mGroupList.add(getString(R.string.judgement_information));

		// The header is built once here from mHeaderMap, so later changes to the map do not update
		// it.
		creditInfo.addHeaderView(getHeaderView());

		// The adapter keeps references to these activity lists, not copies, so it sees exactly
		// what the set methods above put in them.
		adapter = new ExpandableListAdapter(this, mGroupList, mChildListCredit,
				mChildListOpinion, mChildListComplaint);
		creditInfo.setAdapter(adapter);

		// 添加更多
		more = getFootView();
		// The footer starts hidden. getGroupView decides its visibility when the evaluation header
		// is drawn, and rows are laid out after this method returns, by which time more is set.
		more.setVisibility(View.GONE);
		creditInfo.addFooterView(more);

		// The wait overlay is hidden only after header, adapter and footer are bound.
		getDateSucceed();
	}

	/**
	 * 参数 detailCredit : 信誉详细数据的 json数据，用于信誉列表及头部的显示
	 *
	 * @param detailCredit
	 * @throws JSONException
	 */
	private void setDetailCredit(JSONObject detailCredit) throws JSONException {

		// The average is stored twice: as the header's credit and as the first credit row, which
		// getCreditChild shows as label and value on one line.
		mHeaderMap.put("credit", detailCredit.getDouble("avgCredit"));

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("info", getString(R.string.average_score));
		map.put("value", detailCredit.getDouble("avgCredit"));

		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("info", getString(R.string.courtesy));
		map1.put("value", detailCredit.getDouble("courtesy"));

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("info", getString(R.string.clean));
		map2.put("value", detailCredit.getDouble("clean"));

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("info", getString(R.string.safety));
		map3.put("value", detailCredit.getDouble("safety"));

		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("info", getString(R.string.credit1));
		map4.put("value", detailCredit.getDouble("credit"));

		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("info", getString(R.string.worthwhile));
		map5.put("value", detailCredit.getDouble("worthwhile"));

		// Row order here is the display order. Position 0 must stay the average, since
		// getCreditChild treats the first row differently.
		mChildListCredit.add(map);
		mChildListCredit.add(map1);
		mChildListCredit.add(map2);
		mChildListCredit.add(map3);
		mChildListCredit.add(map4);
		mChildListCredit.add(map5);
	}

	/**
	 *
	 * 参数 complain : 穿入的complain json数据，其中包含了 被投诉的数据 及数据表对应的详细内容。
	 *
	 * @param detailComplain
	 * @throws JSONException
	 */
	private void setDetailComplain(JSONObject detailComplain)
			throws JSONException {
		// 用于header设置的数据,与其他数据同级别 放入map
		mHeaderMap.put("call", detailComplain.getDouble("call"));
		// getHeaderView shows call as a whole percent and loadTimes as a whole count.
		mHeaderMap.put("loadTimes", detailComplain.getDouble("loadTimes"));

		// The "appeal" marker row has no value; getComplaintChild turns it into the appeal button.
		if (flag == 101) {// 表示该界面显示 用户被投诉数据
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", "appeal");
			mChildListComplaint.add(map);
		}

		// The "title" marker row has no value either. It lands at position 0, or at 1 after the
		// appeal row, and getComplaintChild shows the role's heading for it.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "title");
		mChildListComplaint.add(map);

		// Each value is a ratio that getComplaintChild shows as a percentage, and rows appear in
		// the order they are added.
		HashMap<String, Object> map17 = new HashMap<String, Object>();
		map17.put("name", getString(R.string.problem_p17));
		map17.put("value", detailComplain.getDouble("liedLoadBegin"));
		mChildListComplaint.add(map17);

		HashMap<String, Object> map18 = new HashMap<String, Object>();
		map18.put("name", getString(R.string.problem_p18));
		map18.put("value", detailComplain.getDouble("liedLoadEnd"));
		mChildListComplaint.add(map18);

		// Driver-only problems are interleaved through these !isPassenger blocks, giving a
		// passenger 7 problem rows and a driver 14. The driver keys are read from the reply only
		// when isPassenger is false.
		if (!isPassenger) {
			HashMap<String, Object> map8 = new HashMap<String, Object>();
			map8.put("name", getString(R.string.problem_p8));
			map8.put("value", detailComplain.getDouble("driveNotGood"));
			mChildListComplaint.add(map8);
		}

		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("name", getString(R.string.problem_p1));
		map1.put("value", detailComplain.getDouble("violence"));
		mChildListComplaint.add(map1);

		if (!isPassenger) {
			HashMap<String, Object> map9 = new HashMap<String, Object>();
			map9.put("name", getString(R.string.problem_p9));
			map9.put("value", detailComplain.getDouble("speed"));
			mChildListComplaint.add(map9);

			HashMap<String, Object> map10 = new HashMap<String, Object>();
			map10.put("name", getString(R.string.problem_p10));
			map10.put("value", detailComplain.getDouble("vech"));
			mChildListComplaint.add(map10);

			HashMap<String, Object> map11 = new HashMap<String, Object>();
			map11.put("name", getString(R.string.problem_p11));
			map11.put("value", detailComplain.getDouble("seriousLate"));
			mChildListComplaint.add(map11);

			HashMap<String, Object> map12 = new HashMap<String, Object>();
			map12.put("name", getString(R.string.problem_p12));
			map12.put("value", detailComplain.getDouble("stopManyTimes"));
			mChildListComplaint.add(map12);

			HashMap<String, Object> map13 = new HashMap<String, Object>();
			map13.put("name", getString(R.string.problem_p13));
			map13.put("value", detailComplain.getDouble("notArrive"));
			mChildListComplaint.add(map13);
		}

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("name", getString(R.string.problem_p2));
		map2.put("value", detailComplain.getDouble("carfareDispute"));
		mChildListComplaint.add(map2);

		if (!isPassenger) {
			HashMap<String, Object> map14 = new HashMap<String, Object>();
			map14.put("name", getString(R.string.problem_p14));
			map14.put("value", detailComplain.getDouble("wrongCarInformation"));
			mChildListComplaint.add(map14);
		}

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("name", getString(R.string.problem_p3));
		map3.put("value", detailComplain.getDouble("notObserveProvide"));
		mChildListComplaint.add(map3);

		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("name", getString(R.string.problem_p4));
		map4.put("value", detailComplain.getDouble("wrongPhoto"));
		mChildListComplaint.add(map4);

		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("name", getString(R.string.problem_p5));
		map5.put("value", detailComplain.getDouble("wrongSex"));
		mChildListComplaint.add(map5);
	}

	/**
	 *
	 * 参数 opinion :
	 * 穿入的assessedJsonArray的json数组数据，其中包含了被评价的数据，以及评价的人标识数据
	 *
	 * @param opinion
	 * @throws JSONException
	 */
	private void setOpinion(JSONArray opinion) throws JSONException {
		// An empty array leaves the evaluation group with no rows, and its title then shows (0).
		for (int i = 0; i < opinion.length(); i++) {
			JSONObject jObject = opinion.getJSONObject(i);

			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("name", jObject.getString("assessUsername"));
			String date = jObject.getString("assessTime");
			try {
				mCalendar.setTime(dateFormat.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Only minutes are kept for display, so seconds and milliseconds from the server
			// string are dropped.
			String dateStr = android.text.format.DateFormat.format(
					"yyyy-MM-dd kk:mm", mCalendar).toString();
			map.put("date", dateStr);
			map.put("content", jObject.getString("assessContent"));
			mChildListOpinion.add(map);
		}
	}

	/**
	 * 列表头部的组件
	 *
	 * @return
	 */
	private View getHeaderView() {
		View view = getLayoutInflater().inflate(R.layout.list_header_view, null);
		TextView user_name = (TextView) view.findViewById(R.id.user_name);
		CreditView user_credit = (CreditView) view
				.findViewById(R.id.user_credit);
		TextView user_call_get = (TextView) view.findViewById(R.id.user_call_get);
		TextView text = (TextView) view.findViewById(R.id.text);
		TextView passenger_chauffeur = (TextView) view
				.findViewById(R.id.passenger_chauffeur);

		// The role picks both the label next to the count and the format string that wraps the
		// user name.
		if (isPassenger) {// 乘客身份
			text.setText(R.string.is_passenger_time);
			user_name.setText(getString(R.string.is_passenger,
					mHeaderMap.get("name").toString()));

		} else { // 车主身份
			text.setText(R.string.is_chauffeur_time);
			user_name.setText(getString(R.string.is_driver,
					mHeaderMap.get("name").toString()));
		}
		user_credit.setStar(5);
		// The credit Double is turned into a string and parsed as a float, so 4.5 becomes 4.5f.
		user_credit.setCredit(Float.parseFloat(mHeaderMap.get("credit")
				.toString()));
		// The call ratio is scaled and truncated: 0.857 gives (int) 85.7 = 85, shown as "85%".
		user_call_get.setText((int) ((Double) mHeaderMap.get("call") * 100)
				+ "%");
		// loadTimes is truncated to an int, so 12.0 is shown as "12".
		passenger_chauffeur.setText((int) ((Double) mHeaderMap.get("loadTimes")
				* 1) + "");
		return view;
	}

	/**
	 *
	 * 列表底部的 "更多" 组件
	 *
	 * @return
	 */
	private View getFootView() {
		View view = getLayoutInflater().inflate(R.layout.list_foot_view, null);

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// notifyDataSetChanged makes the adapter recount the evaluation rows with the new
				// cap and redraw the group header, which re-decides whether this footer stays
				// visible.
				displayNum += 5;
				adapter.notifyDataSetChanged();
			}
		};
		view.findViewById(R.id.more).setOnClickListener(listener);
		return view;
	}

	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		// 1101 is the data load and 1303 the appeal post; any other id passes through with no UI
		// change here.
		switch (flag) {
		case 1101:
			getDateIng();
			break;
		case 1303:
			showProgressDialog(getString(R.string.write_data));
			break;
		}
	}

	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		super.setOnPostExecute(result, flag);
		switch (flag) {
		case 1101:
			// A JSONException from parsing is thrown on to the caller, not caught here.
			getAllData(result);
			break;
		case 1303:
			getCommiteExplainState(result);
			break;
		}
	}

	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		switch (flag) {
		case 1101:
			// Only the data load shows a failure state; a failed appeal post gets no case in this
			// switch.
			getDateFail();
			break;
		}
	}

	/******************************************************************/
	/**
	 * 申诉/ 申辩 的操作 内容
	 */

	private void commiteExplain(String title, String explain) {
		// Titles or contents made only of spaces count as empty, and then no request is sent.
		if (title.trim().equals("") || explain.trim().equals("")) {
			Toast.makeText(this, R.string.send_blog_null_value,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 1303 routes the reply to getCommiteExplainState. parentid "0" and type 4 are sent as
		// fixed values.
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "email",
				"parentid", "type", "title", "content" },
				1303, "postNewOtherBlog");
		asyncHandle.execute(email, "0", 4, title, explain);

	}

	public void getCommiteExplainState(String result) {
		try {
			JSONObject jObject = new JSONObject(result);
			String stateSucceed = jObject.getString("result");

			// On success the dialog is closed. On any other result it stays open with the typed
			// text, so the user can submit again.
			if (stateSucceed.equals("success")) {// 成功后不需要返回
				Toast.makeText(this, R.string.commit_succese,
						Toast.LENGTH_SHORT).show();
				dialogExplain.dismiss();
			} else {
				Toast.makeText(this, R.string.commit_failed, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			// An unparsable reply is only logged: no toast is shown and the dialog stays open.
			e.printStackTrace();
		}
	}

	/*********************************************************/
	/*
	 * expandableListView 部分数据绑定
	 */
	/*********************************************************/

	/**
	 * expandableListView 所有 数据的绑定的adapter 显示数据的缓冲器，联系需要显示的数据 和展开列表的绑定
	 */
	class ExpandableListAdapter extends BaseExpandableListAdapter {

		private Context context;
		private ArrayList<String> groupList; // 资源数据列表
		private ArrayList<HashMap<String, Object>> childListCredit;
		private ArrayList<HashMap<String, Object>> childListOpinion;
		private ArrayList<HashMap<String, Object>> childListComplaint;

		public ExpandableListAdapter(Context context,
				ArrayList<String> contentList,
				ArrayList<HashMap<String, Object>> childListCredit,
				ArrayList<HashMap<String, Object>> childListOpinion,
				ArrayList<HashMap<String, Object>> childListComplaint) {
			this.context = context;
			this.groupList = contentList;
			this.childListCredit = childListCredit;
			this.childListOpinion = childListOpinion;
			this.childListComplaint = childListComplaint;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the group's whole list whatever childPosition is. The row builders below
			// index the lists themselves and do not call this.
			if (groupPosition == 0) {
				return childListCredit;
			} else if (groupPosition == 1) {
				return childListComplaint;
			} else if (groupPosition == 2) {
				return childListOpinion;
			}
			return null;
		}

		// 取得用于显示给定子项的视图
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// A new view is inflated for every row, and convertView is not reused. A group outside
			// 0 to 2 returns convertView unchanged.
			switch (groupPosition) {
			case 0:
				convertView = getCreditChild(childPosition);
				break;
			case 1:
				convertView = getComplaintChild(childPosition);
				break;
			case 2:
				convertView = getOpinionChild(childPosition);
				break;
			}
			return convertView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition == 0) {
				return childListCredit.size();
			} else if (groupPosition == 1) {
				return childListComplaint.size();
			} else if (groupPosition == 2) {
				// The evaluation group is capped at displayNum, so 12 evaluations with displayNum
				// 5 give 5 rows.
				return childListOpinion.size() < displayNum ? childListOpinion
						.size() : displayNum;
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		/**
		 * 获取分组的个数
		 */
		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * 获取显示指定分组的视图 这个方法仅返回分组的视图对象
		 *
		 * @param groupPosition
		 *            组位置
		 * @param isExpanded
		 *            该组是展开状态还是伸缩状态
		 * @param convertView
		 *            重用已有的视图对象
		 * @param parent
		 *            返回的视图对象始终依附于的视图组
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A fresh view is inflated on each call, ignoring convertView.
			View view = getLayoutInflater()
					.inflate(R.layout.expand_group, null);
			view.setBackgroundResource(R.color.green2);
			TextView textView = (TextView) view.findViewById(R.id.info_group);
			textView.setText(groupList.get(groupPosition));

			ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
			if (groupPosition == 2) {
				// The count shown is the total number of evaluations, not the capped number of
				// rows.
				textView.append("(" + childListOpinion.size() + ")");

				// With 12 evaluations, displayNum 10 and the group expanded, more is shown. At
				// displayNum 15, or while collapsed, it is hidden.
				if (childListOpinion.size() > displayNum && isExpanded) {// 展开且还有未显示的评价时显示 "更多"

					more.setVisibility(View.VISIBLE);
				} else {
					more.setVisibility(View.GONE);
				}
			}

			if (isExpanded) {
				arrow.setImageResource(R.drawable.arrow_down_selector);
			} else {
				arrow.setImageResource(R.drawable.arrow_right_selector);
			}
			return view;
		}

		/**
		 * 组ID和子项ID不是稳定的
		 */
		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they change whenever rows change.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable; interaction goes only through the button and detail text
			// inside them.
			return false;
		}

		private View getCreditChild(int childPosition) {
			View view = getLayoutInflater().inflate(R.layout.expand_child_credit, null);

			TextView textInfo = (TextView) view.findViewById(R.id.info_child);
			TextView text = (TextView) view.findViewById(R.id.text);
			TextView textValue = (TextView) view.findViewById(R.id.value);

			// The first row, the average, is drawn as one concatenated line with the separate text
			// and value views hidden. Other rows fill label and value separately.
			if (childPosition == 0) {
				textInfo.setText(""
						+ childListCredit.get(childPosition).get("info")
						+ childListCredit.get(childPosition).get("value"));

				text.setVisibility(View.GONE);
				textValue.setVisibility(View.GONE);
			} else {
				textInfo.setText(""
						+ childListCredit.get(childPosition).get("info"));
				textValue.setText(""
						+ childListCredit.get(childPosition).get("value"));
			}
			return view;
		}

		/**
		 * 对于 投诉 数据的控制
		 *
		 * @param childPosition
		 * @return
		 */
		private View getComplaintChild(int childPosition) {
			View view = getLayoutInflater().inflate(
					R.layout.expand_child_complaint, null);

			TextView complaintName = (TextView) view.findViewById(R.id.complaint_name);
			TextView complaintValue = (TextView) view.findViewById(R.id.complaint_value);
			Button explain = (Button) view.findViewById(R.id.explain);

			String infoStr = null;
			// The heading depends on the role and is used only for the "title" row.
			if (isPassenger) {
				infoStr = getString(R.string.passenger_judgemented_informatoin);
			} else {
				infoStr = getString(R.string.driver_judgemented_informatoin);
			}
			// 控制 的变化,当有投诉的时候才显示出 申辩 按钮
			if (childPosition == 0
					&& childListComplaint.get(childPosition).get("name")
							.equals("appeal")) {// 需要做按钮
				// Reached only when flag was 101: the appeal row at position 0 becomes a visible
				// button with no name or value.
				explain.setVisibility(View.VISIBLE);
				complaintName.setText("");
				complaintValue.setVisibility(View.GONE);
			} else if (childPosition <= 1
					&& childListComplaint.get(childPosition).get("name")
							.equals("title")) {
				// The title row sits at position 0 or 1 depending on whether the appeal row
				// exists, hence the <= 1 check.
				complaintName.setText(infoStr);
				complaintName.setGravity(Gravity.LEFT);
				complaintValue.setVisibility(View.GONE);
			} else {
				complaintName.setText(""
						+ childListComplaint.get(childPosition).get("name"));

				// The ratio is scaled to a percent with one decimal: 0.1234 gives 12.34, shown as
				// "12.3%". The "#0.0" pattern keeps the leading zero, so 0.004 gives "0.4%".
				DecimalFormat df = new DecimalFormat("#0.0");
				String values = df
						.format((double) childListComplaint.get(childPosition)
								.get("value") * 100);

				complaintValue.setText(values + "%");// 先求百分比 保留一位小数
			}

			// The listener is attached on every row, but only the appeal row makes the button
			// visible.
			explain.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showExplainDialog();
				}
			});

			return view;
		}

		/**
		 * childPosition is final so the detail listener can read the same evaluation later.
		 */
		private View getOpinionChild(final int childPosition) {
			View view = getLayoutInflater().inflate(
					R.layout.expand_child_opinion, null);

			TextView textName = (TextView) view.findViewById(R.id.opinion_name);
			TextView textDate = (TextView) view.findViewById(R.id.opinion_date);
			TextView textContent = (TextView) view
					.findViewById(R.id.opinion_content);
			TextView textDetail = (TextView) view.findViewById(R.id.opinion_detail);

			textName.setText(""
					+ childListOpinion.get(childPosition).get("name"));
			textDate.setText(""
					+ childListOpinion.get(childPosition).get("date"));
			textContent.setText(""
					+ childListOpinion.get(childPosition).get("content"));

			// Tapping the detail text opens a dialog that repeats the name, date and full content
			// of this evaluation.
			textDetail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					View view1 = getLayoutInflater().inflate(
							R.layout.expand_child_opinion_detail, null);
					((TextView) view1.findViewById(R.id.opinion_name))
							.setText(""
									+ childListOpinion.get(childPosition).get(
											"name"));
					((TextView) view1.findViewById(R.id.opinion_date))
							.setText(""
									+ childListOpinion.get(childPosition).get(
											"date"));
					((TextView) view1.findViewById(R.id.opinion_content))
							.setText(""
									+ childListOpinion.get(childPosition).get(
											"content"));
					Dialog dialog = new Dialog(context, R.style.Transparent);
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// The dialog takes 13/16 of the screen width with integer division: 1080
					// pixels gives 14040 / 16 = 877.
					params.width = dm.widthPixels * 13 / 16;
					dialog.setContentView(view1, params);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			});

			return view;
		}

		private void showExplainDialog() {
			// Each opening builds a new dialog and stores it in dialogExplain, replacing any
			// earlier one.
			dialogExplain = new Dialog(context, R.style.Transparent);
			View view = getLayoutInflater().inflate(R.layout.explain, null);
			final EditText title = (EditText) view.findViewById(R.id.title);
			// Length filters limit the title to 20 characters and the content to 140.
			InputFilter[] filters = { new InputFilter.LengthFilter(20) };
			title.setFilters(filters);
			final EditText text = (EditText) view.findViewById(R.id.text);
			text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140) });
			Button commite = (Button) view.findViewById(R.id.commite);
			Button cancle = (Button) view.findViewById(R.id.cancel);
			commite.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String titleStr = title.getText().toString();
					String textStr = text.getText().toString();
					// Validation and posting happen in commiteExplain, and the dialog stays open
					// until a successful reply or cancel.
					commiteExplain(titleStr, textStr);
				}
			});

			cancle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogExplain.dismiss();
				}
			});

			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			params.width = dm.widthPixels * 13 / 16;
			dialogExplain.setContentView(view, params);
			dialogExplain.setCanceledOnTouchOutside(true);
			dialogExplain.show();
		}
	}

}
