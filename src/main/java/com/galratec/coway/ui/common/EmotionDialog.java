/*
 * Builds a dialog with a grid of emoticon images. The images are taken from the R.raw fields whose
 * names start with "f", each paired with a code string from the emotion array. Tapping a cell
 * passes "/" plus that string to the EmotionListener. showEmoDialog toggles the dialog open or
 * closed. The list must be loaded before the adapter is created, so the constructor calls
 * getEmoList before initEmotionDialog.
 */
package com.galratec.coway.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galratec.coway.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class EmotionDialog {

	private Dialog emoDialog;
	private Context context;
	private LayoutInflater mInflater;
	private EmotionListener emotionListener;
	/**
	 * Each entry maps "emo_res" to a raw resource id and "emo_str" to the code sent to the
	 * listener.
	 */
	private ArrayList<HashMap<String, Object>> emolist = new ArrayList<HashMap<String, Object>>();

	public interface EmotionListener {
		public void onEmotionListener(String fix);
	}

	public EmotionDialog(Context context, EmotionListener emotionListener) {
		this.context = context;
		this.emotionListener = emotionListener;
		mInflater = LayoutInflater.from(context);
		getEmoList();
		initEmotionDialog();
	}

	private void initEmotionDialog() {
		View view = mInflater.inflate(R.layout.chat_emo_grid, null);
		ImageView disImage = (ImageView) view.findViewById(R.id.dismiss);
		disImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only dismisses; the dialog object is kept and can be shown again.
				emoDialog.dismiss();
			}
		});
		GridView emoGrid = (GridView) view.findViewById(R.id.emo_grid);
		EmoAdapter emoAdapter = new EmoAdapter();
		emoGrid.setAdapter(emoAdapter);
		emoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position equals the emolist index, since the adapter serves emolist in
				// order.
				emotionListener.onEmotionListener(emolist.get(position).get("emo_str").toString());
			}
		});

		emoDialog = new Dialog(context, R.style.Transparent);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		DisplayMetrics outMetrics = new DisplayMetrics();
		// The context is cast to Activity, so this class must be built with an Activity context.
		WindowManager wm = ((Activity) context).getWindow().getWindowManager();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Sizes the dialog to 12/13 of the screen width and half its height, e.g. 1080x1920 gives
		// 996x960.
		layoutParams.width = outMetrics.widthPixels * 12 / 13;
		layoutParams.height = outMetrics.heightPixels / 2;
		emoDialog.setContentView(view, layoutParams);
		emoDialog.setCanceledOnTouchOutside(true);
	}

	public void showEmoDialog() {
		if (emoDialog.isShowing()) {
			emoDialog.dismiss();
		} else {
			emoDialog.show();
		}
	}

	class EmoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return emolist.size();
		}

		@Override
		public Object getItem(int position) {
			return emolist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh cell each time without reusing convertView.
			View view = mInflater.inflate(R.layout.chat_emo_grid_item, null);
			ImageView emoImage = (ImageView) view.findViewById(R.id.emo_image);
			emoImage.setImageResource((Integer) emolist.get(position).get("emo_res"));
			return view;
		}
	}

	private void getEmoList() {
		String[] strEmo = context.getResources().getStringArray(R.array.emotion);
		try {
			// All declared fields of R.raw are scanned; those starting with "f" become entries.
			Field[] fields = R.raw.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getName().startsWith("f")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("emo_res", fields[i].getInt(R.raw.class));
					// The string is picked by the field's index in the full field array, not by a
					// count of matching fields, so the emotion array must be at least that long.
					map.put("emo_str", "/" + strEmo[i]);
					emolist.add(map);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
