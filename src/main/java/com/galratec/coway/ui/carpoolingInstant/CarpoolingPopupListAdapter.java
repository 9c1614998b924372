/*
 * Fills a list with either saved destinations (flag 0) or code entries that each have start and
 * cancel buttons (flag 1). Rows are inflated anew on each getView call and read their text from
 * the item maps. The list is the caller's own object, so removing a destination here changes it
 * there too. Any other flag yields a null row.
 */
package com.galratec.coway.ui.carpoolingInstant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.comm.DataBaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

/** 
 * 地址列表适配器
 * 
 * 这个类将用户选择热点地址的窗口显示内容进行填充操作
 * 
 */
public class CarpoolingPopupListAdapter extends BaseAdapter {
	/** 
	 * 加载列表项布局的对象
	 */
	private LayoutInflater mInflater; 
	
	private Context mContext;
	
	private ArrayList<HashMap<String, String>> mItems;
	private DataBaseHelper dataBase;
	private int flag = 0;
	
    public CarpoolingPopupListAdapter(Context context, DataBaseHelper dataHelper, ArrayList<HashMap<String, String>> mitems, int f) {	
		mContext = context;
		dataBase = dataHelper;
		mInflater = LayoutInflater.from(context); 
		mItems = mitems;
		flag = f;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		if (flag == 0) {
			view = mInflater.inflate(R.layout.destination_item, null);
			TextView name = (TextView) view.findViewById(R.id.name);
			ImageView delete = (ImageView) view.findViewById(R.id.delete);
			name.setText(mItems.get(position).get("name"));
			// The first row's delete icon is hidden, so the top destination cannot be removed from
			// here.
			if (position == 0) {
				delete.setVisibility(View.INVISIBLE);
			}
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row is deleted from the database by name first, then from the list;
					// notifyDataSetChanged rebuilds every row so each captured position matches
					// its item again.
					dataBase.delectDestination(new String[] {mItems.get(position).get("name")});
					mItems.remove(position);
					notifyDataSetChanged();
				}
			});
		} else if (flag == 1){
			view = mInflater.inflate(R.layout.code_list, null);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView code = (TextView) view.findViewById(R.id.code);
			Button start = (Button) view.findViewById(R.id.start);
			Button cancel = (Button) view.findViewById(R.id.cancel);
			name.setText(mItems.get(position).get("name"));
			code.setText(mItems.get(position).get("code"));
			
			// Start and cancel pass the row's email to the hosting screen, so the adapter must be
			// built with a MainMapActivity context or the cast fails on click.
			start.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((MainMapActivity)mContext).CarryStart(mItems.get(position).get("email"));
				}
			});
			
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((MainMapActivity)mContext).CarryCancel(mItems.get(position).get("email"));
				}
			});
			
		}
				
		return view;
	}

}
