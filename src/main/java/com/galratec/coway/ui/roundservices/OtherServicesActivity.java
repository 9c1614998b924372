/*
 * Shows a grid of place categories, each an icon with a scrolling label, and opens
 * SearchServiceMapActivity to search for the chosen one. initView pairs the icon and label arrays
 * into maps for MyGridAdapter. A tap on any tile but the last passes that tile's label to
 * startSearch, while the last tile opens a dialog for a typed keyword that goes through the same
 * startSearch. The email this activity received is forwarded to every search it starts.
 */
package com.galratec.coway.ui.roundservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.ui.settings.BaseSettingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OtherServicesActivity extends BaseSettingActivity implements
		View.OnClickListener {

	private Button btnBack;
	private TextView title;
	private GridView mGridView;
	/**
	 * One map per tile, with keys iconFunction and nameFunction; it is filled once in initView and
	 * read by position by both the adapter and the click listener.
	 */
	private List<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	private int[] iconFunction;// 图片Id
	private String[] functionName;// 图片摘要
	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_service);
		initView();
	}

	private void initView() {
		// INVISIBLE hides the right title button but keeps its space in the layout.
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.other_store));

		iconFunction = new int[] { R.drawable.icon_class_atm,
				R.drawable.icon_class_bank, R.drawable.icon_class_ktv,
				R.drawable.icon_class_supermarket, R.drawable.icon_class_meishi,
				R.drawable.icon_class_hospital, R.drawable.icon_class_hotel,
				R.drawable.icon_class_xingjijiudian,
				R.drawable.icon_class_petrolstation,
				R.drawable.icon_class_bath, R.drawable.icon_class_cinema,
				R.drawable.icon_class_waimai, R.drawable.icon_class_internet,
				R.drawable.icon_class_viewspot,
				R.drawable.icon_class_kuaijiejiudian,
				R.drawable.icon_class_market,
				R.drawable.icon_class_xiaochikuaican,
				R.drawable.icon_class_coffee, R.drawable.icon_class_more }; // 设置图片Id

		functionName = new String[] { getString(R.string.service_search_atm),
				getString(R.string.service_search_bank),
				getString(R.string.service_search_ktv),
				getString(R.string.service_search_supermarket),
				getString(R.string.service_search_meishi),
				getString(R.string.service_search_hospital),
				getString(R.string.service_search_hotel),
				getString(R.string.service_search_xingjijiudian),
				getString(R.string.service_search_petrolstation),
				getString(R.string.service_search_bath),
				getString(R.string.service_search_cinema),
				getString(R.string.service_search_waimai),
				getString(R.string.service_search_internet),
				getString(R.string.service_search_viewspot),
				getString(R.string.service_search_kuaijiejiudian),
				getString(R.string.service_search_market),
				getString(R.string.service_search_xiaochikuaican),
				getString(R.string.service_search_coffee),
				getString(R.string.service_search_more) }; // 设置图片附属文字

		mGridView = (GridView) findViewById(R.id.function_grid);// 初始化GridView
		// The two arrays are paired by index and the loop reads functionName[i] for each icon
		// index, so both must keep the same length and order; with the 19 entries here, index 18
		// is the last tile.
		for (int i = 0; i < iconFunction.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("iconFunction", iconFunction[i]);// 添加图像
			map.put("nameFunction", functionName[i]);// 按序号 作为 绑定文本摘要
			mList.add(map);
		}
		// 生成适配器
		mGridView.setAdapter(new MyGridAdapter(this, mList));
		mGridView.setOnItemClickListener(new MyGridViewOnItemClickListner());// 绑定侦听器
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so any click here closes the
		// activity.
		finish();
	}

	/**
	 * 启动查询
	 */
	private void startSearch(String searchKey) {
		intent = new Intent();
		intent.setClass(OtherServicesActivity.this,
				SearchServiceMapActivity.class);
		intent.putExtra("email", getIntent()
				.getStringExtra("email"));
		intent.putExtra("isOther_store", true);
		// The keyword serves both as the map screen's title and as its search key.
		intent.putExtra("title", searchKey);
		intent.putExtra("searchkey", searchKey);
		startActivity(intent);
	}

	/**
	 * 自定义适配器
	 */
	class MyGridAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private List<HashMap<String, Object>> mList;

		public MyGridAdapter(Context context, List<HashMap<String, Object>> list) {
			mList = list;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.function_choose_item, null);

			ImageView image = (ImageView) view.findViewById(R.id.icon_function);
			TextView textView = (TextView) view.findViewById(R.id.name_function);
			// 文字移动
			ViewGroup.LayoutParams lp = textView.getLayoutParams();
			// The height wraps the text, overriding whatever the item layout sets.
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			textView.setLayoutParams(lp);
			// Marquee scrolling of a TextView only runs while it is selected, so selecting it lets
			// a long label scroll when the layout enables marquee.
			textView.setSelected(true);
			textView.setHorizontalFadingEdgeEnabled(false);

			// 设置图片
			Drawable draw = getResources().getDrawable(
					(Integer) mList.get(position).get("iconFunction"));
			image.setImageDrawable(draw);
			// 设置文本
			CharSequence text = (CharSequence) mList.get(position).get(
					"nameFunction");

			textView.setText(text);
			// 给界面组件绑定对应的activity项
			view.setTag(mList.get(position).get("activity"));
			return view;
		}
	}

	/**
	 * 自定义数据项侦听器
	 */
	private class MyGridViewOnItemClickListner implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Any position other than the adapter's last opens a search at once; with 19 tiles,
			// positions 0 to 17 search by their label and position 18 opens the keyword dialog.
			if (position != parent.getAdapter().getCount() - 1) {
				HashMap<String, Object> map = mList.get(position);
				startSearch((String) map.get("nameFunction"));
			} else {
				/* 最后一个 */
				searchMore();
			}
		}

	}

	private void searchMore() {
		// The field is built in code and is final so that the OK listener below can read its text
		// when pressed.
		final EditText etSearch = new EditText(this);
		etSearch.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// 搜索关键词长度限制为10
		etSearch.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		new AlertDialog.Builder(this)
				.setTitle(R.string.more)
				.setView(etSearch)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String searchKey = etSearch.getText().toString();
								// An empty keyword starts no search and only shows a hint; the
								// dialog button still closes the dialog, so the user must reopen
								// it from the last tile.
								if (!TextUtils.isEmpty(searchKey)) {
									startSearch(searchKey);
								} else {
									Toast.makeText(
											OtherServicesActivity.this,
											R.string.please_input_search_content,
											Toast.LENGTH_LONG).show();
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

}
