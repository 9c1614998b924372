/*
 * Shows one user's photo album as a thumbnail Gallery above a large image and its description; the
 * user is picked by the email in the launching Intent. A fetch (request 501) decodes each photo
 * from Base64 JSON into bitmapList, which ImageAdapter reads directly. Picking a thumbnail copies
 * that entry into the large view and stores its list index as the view's tag. Long-pressing the
 * large view sends a delete (503) or a description update (504), whose index and text wait in
 * tempIndex and tempDescribe until the reply arrives. Uploads (502) come from the SelectAvatar
 * picker and cause a full refetch on success.
 */
package com.galratec.coway.ui.detailInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.SelectAvatar;
import com.galratec.coway.util.Util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAlbum extends BaseAsyncActivity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener,
		View.OnLongClickListener {

	private ImageView mImageView;
	private ImageAdapter imageAdapter;
	private LinearLayout selectPhoto;
	private Gallery gallery;
	private TextView describe;
	/**
	 * Each entry holds the keys photoId, describe and image (a Bitmap). The same list object is
	 * handed to ImageAdapter, so changes made here show after notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> bitmapList = new ArrayList<HashMap<String, Object>>();
	/**
	 * List index of the photo that a pending delete or description update applies to; -1 means
	 * nothing is pending.
	 */
	private int tempIndex = -1;
	/**
	 * New description sent with a pending update, applied to the list only when the server
	 * confirms it.
	 */
	private String tempDescribe = null;

	private SelectAvatar selectAvatar;
	private String email;
	/**
	 * 101 is the default when the Intent carries no flag and enables upload and editing; any other
	 * value makes the screen view-only.
	 */
	private int flag;
	private Button btnRight;

	private View waitView;
	private ProgressBar progressBar;
	private TextView waitText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_album);
		initAsyncView();
		initView();
		// Both init calls must come first because the 501 pre-execute path calls getDateIng, which
		// uses btnRight and the wait views.
		getAsyncTask();
	}

	private void initView() {
		email = getIntent().getStringExtra("email");
		flag = getIntent().getIntExtra("flag", 101);

		TextView mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.my_album);
		Button btnLeft = (Button) findViewById(R.id.btn_left);
		btnLeft.setText(R.string.back);
		btnLeft.setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setText(R.string.upload);
		btnRight.setOnClickListener(this);

		selectPhoto = (LinearLayout) findViewById(R.id.select_photos);
		selectPhoto.setOnClickListener(this);

		gallery = (Gallery) findViewById(R.id.gallery);
		imageAdapter = new ImageAdapter(this, bitmapList);
		gallery.setAdapter(imageAdapter);
		gallery.setOnItemSelectedListener(this);

		describe = (TextView) findViewById(R.id.describe);
		describe.setSelected(true);

		mImageView = (ImageView) findViewById(R.id.images);
		mImageView.setOnLongClickListener(this);

		// In view-only mode there is no upload button, the empty-album placeholder cannot open the
		// picker and shows a no-photo text, and long presses on the large image are ignored.
		if (flag != 101) {
			btnRight.setVisibility(View.INVISIBLE);
			selectPhoto.setClickable(false);
			TextView text = (TextView) findViewById(R.id.text1);
			text.setText(R.string.no_photo);
			mImageView.setLongClickable(false);
		}
	}

	private void initAsyncView() {
		waitView = findViewById(R.id.wait);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		waitText = (TextView) findViewById(R.id.warm_text);
		// Tapping the wait text reissues the fetch; getDateFail turns this text into a retry
		// prompt.
		waitText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getAsyncTask();

			}
		});
	}

	/**
	 * 正在获取数据
	 */
	private void getDateIng() {
		// Upload stays disabled from fetch start until a successful load. The wait view shows
		// again for a refetch after an upload, so its retry text can be seen if that fails.
		btnRight.setClickable(false);
		waitView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		waitText.setText(R.string.read_data);
	}

	/**
	 * 获取数据失败
	 */
	private void getDateFail() {
		progressBar.setVisibility(View.GONE);
		waitText.setText("获取数据失败\n点此刷新！");
	}

	/**
	 * 获取数据成功后
	 */
	private void getDateSucceed() {
		btnRight.setClickable(true);
		waitView.setVisibility(View.GONE);
	}

	private void getAsyncTask() {
		// The key names are listed in the same order as the values passed to execute; 501 is the
		// code that the pre-execute, post-execute and failure hooks below switch on.
		AsyncHandle asyncHandle = getAsyncTask(
				new String[] { "email" }, 501, "getPhotos");
		asyncHandle.execute(email);
	}

	private void setData(String result) throws JSONException {
		// Clearing first makes every fetch a full replacement, so a refetch after an upload does
		// not duplicate entries.
		bitmapList.clear();
		ByteArrayInputStream bais;
		Bitmap bitmap;
		JSONArray jArray = new JSONArray(result);
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject jObject = jArray.getJSONObject(i);
			String photoId = jObject.getString("photoId");
			String describeStr = jObject.getString("photoRemarks");
			// Each object must carry photoId, photoRemarks and photoByteArrayStr; a missing key
			// throws JSONException out of setData and leaves the list cleared or partly filled.
			byte[] photoBytes = Base64.decode(
					jObject.getString("photoByteArrayStr"), Base64.DEFAULT);
			bais = new ByteArrayInputStream(photoBytes);
			bitmap = BitmapFactory.decodeStream(bais);
			// Photos whose bytes do not decode are skipped, so a list index can be lower than its
			// JSON index: if element 1 fails, JSON element 2 becomes list index 1.
			if (bitmap != null) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("photoId", photoId);
                map.put("describe", describeStr);
                map.put("image", bitmap);
                bitmapList.add(map);
            }
		}
		// Reached only after the whole array parses, so upload stays disabled if any element
		// throws.
		getDateSucceed();
	}

	/**
	 * Called after a fetch, delete or description update. It redraws the thumbnails and, if the
	 * Gallery's current selection is still a valid index, refreshes the large image and text from
	 * it.
	 */
	public void refreshList() {
		imageAdapter.notifyDataSetChanged();
		if (bitmapList.size() > 0) {
			selectPhoto.setVisibility(View.GONE);
			// The bounds check covers a selection left past the end, for example a selection of 2
			// after deleting from a 3-entry list.
			if (gallery.getSelectedItemPosition() >= 0
					&& gallery.getSelectedItemPosition() < bitmapList.size()) {
				updateDisplayImage(gallery.getSelectedItemPosition());
			}
		} else {
			// An empty list shows the photo picker placeholder instead, and the deleted photo
			// leaves the image view, so a long press finds nothing to edit.
			selectPhoto.setVisibility(View.VISIBLE);
			mImageView.setImageDrawable(null);
			mImageView.setTag(null);
			describe.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
		case R.id.select_photos:
			// A fresh SelectAvatar is created for each tap and kept in the field, because
			// onActivityResult needs the same instance to read the picked photo.
			selectAvatar = new SelectAvatar(this, SelectAvatar.FULL_PHOTO);
			selectAvatar.SelectDialog();
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		updateDisplayImage(position);
	}

	/**
	 * The caller must pass an index below bitmapList.size(); only the empty case is checked here.
	 * The tag stores the index that onLongClick later reads.
	 */
	private void updateDisplayImage(int position) {
		if (bitmapList.size() != 0) {
			mImageView.setImageBitmap((Bitmap) bitmapList.get(position).get(
					"image"));
			mImageView.setTag(position);
			describe.setText((CharSequence) bitmapList.get(position).get(
					"describe"));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onLongClick(final View v) {
		// no photo is displayed yet
		if (v.getTag() == null) {
			return false;
		}

		// Item order matters: which 0 means delete and which 1 means edit description.
		String[] items = {getResources().getString(R.string.delect),
				getResources().getString(R.string.amend_describe) };

		new AlertDialog.Builder(MyAlbum.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.amend)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							AsyncHandle asyncHandle = getAsyncTask(
									new String[] { "email", "photoId" }, 503,
									"deleteAPhoto");
							asyncHandle
									.execute(email,
											bitmapList
													.get((Integer) v.getTag())
													.get("photoId"));
							// The index is saved so the 503 reply can remove the same entry; the
							// list is not changed until the server confirms.
							tempIndex = (Integer) v.getTag();
							break;
						case 1:
							final EditText edtext = new EditText(MyAlbum.this);
							edtext.setFilters(Util.getLengthInputFilter(150));
							edtext.setLines(3);
							edtext.setGravity(Gravity.TOP | Gravity.LEFT);
							edtext.setText((CharSequence) bitmapList.get(
									(Integer) v.getTag()).get("describe"));
							new AlertDialog.Builder(MyAlbum.this)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setTitle(R.string.amend_describe)
									.setView(edtext)
									.setNegativeButton(R.string.cancel, null)
									.setPositiveButton(R.string.sure,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													AsyncHandle asyncHandle = getAsyncTask(
															new String[] {
																	"email",
																	"photoId",
																	"photoRemarks" },
															504,
															"updatePhotoRemarks");
													asyncHandle
															.execute(
																	email,
																	bitmapList
																			.get((Integer) v
																					.getTag())
																			.get("photoId"),
																	edtext.getText()
																			.toString());
													tempIndex = (Integer) v
															.getTag();
													// The text is captured when the dialog is confirmed
													// and applied to the list only in the 504 reply
													// handler.
													tempDescribe = edtext
															.getText()
															.toString();
												}
											}).create().show();
							break;

						default:
							break;
						}
					}
				}).create().show();
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data are ignored; selectAvatar is set only in onClick, which opens the
		// picker.
		if (data != null) {
			Bitmap bitmap = selectAvatar.ActivityResult(requestCode,
					resultCode, data);
			if (bitmap != null) {
				showUploadDialog(bitmap);
			}
		}
	}

	/**
	 * Handles replies to upload (502), delete (503) and description update (504); each reply is a
	 * JSON object with a boolean flag named after the action. A malformed reply is only logged,
	 * and tempIndex and tempDescribe stay as they were.
	 */
	public void updata(String result, int updateflag) {
		try {
			JSONObject jObject = new JSONObject(result);
			switch (updateflag) {
			case 502:
				if (jObject.getBoolean("addFlag")) {
					// A successful upload reloads the whole album instead of inserting locally,
					// since the reply read here carries only addFlag and not the new photo's data.
					getAsyncTask();
				} else {
					Toast.makeText(this, R.string.upload_failed,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 503:
				if (jObject.getBoolean("deleteFlag") && tempIndex != -1) {
					bitmapList.remove(tempIndex);
					tempIndex = -1;
					refreshList();
				}
				break;
			case 504:
				if (jObject.getBoolean("updateFlag") && tempIndex != -1
						&& tempDescribe != null) {
					// The entry is replaced by a new map that keeps photoId and image and takes
					// the confirmed description.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("photoId", bitmapList.get(tempIndex).get("photoId"));
					map.put("describe", tempDescribe);
					map.put("image", bitmapList.get(tempIndex).get("image"));
					bitmapList.set(tempIndex, map);
					tempIndex = -1;
					tempDescribe = null;
					refreshList();
				}
				break;
			default:
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showUploadDialog(final Bitmap bitmap) {
		final View view = getLayoutInflater()
				.inflate(R.layout.upload_dialog, null);
		ImageView image = (ImageView) view.findViewById(R.id.uploadimages);
		final EditText edDescribe = (EditText) view
				.findViewById(R.id.etdescribe);
		// Uses the same input filter with 150 as the description editor in onLongClick.
		edDescribe.setFilters(Util.getLengthInputFilter(150));
		image.setImageBitmap(bitmap);
		new AlertDialog.Builder(MyAlbum.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.upload)
				.setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.sure_upload,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (bitmap != null) {
									AsyncHandle asyncHandle = getAsyncTask(
											new String[] { "email",
													"photoByteArrayStr",
													"photoRemarks" }, 502,
											"addAPhoto");
									asyncHandle.execute(email, selectAvatar
											.bitmapToByteArray(bitmap),
											edDescribe.getText().toString());
								}
							}
						}).create().show();
	}

	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		switch (flag) {
		case 501:
			getDateIng();
			break;
		case 502:
			showProgressDialog("正在上传图片，请稍候。。。");
			break;
		default:
			break;
		}
	}

	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		super.setOnPostExecute(result, flag);
		switch (flag) {
		case 501:
			// setData fills the list and refreshList then shows it; a JSONException from setData
			// leaves this hook before refreshList runs.
			setData(result);
			refreshList();
			break;
		case 502:
			updata(result, 502);
			break;
		case 503:
			updata(result, 503);
			break;
		case 504:
			updata(result, 504);
			break;
		default:
			break;
		}
	}

	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		switch (flag) {
		case 501:
			getDateFail();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds fixed-size thumbnails for the Gallery from the photo list it shares with the
	 * activity.
	 */
	class ImageAdapter extends BaseAdapter {
		private List<HashMap<String, Object>> bitmaps;
		private Context mContext;
		private int width;
		private int height;

		public ImageAdapter(Context context,
				List<HashMap<String, Object>> bitmapList) {
			mContext = context;
			bitmaps = bitmapList;
			// getDimension returns pixels as a float and the cast truncates, so 120.75 becomes
			// 120.
			width = (int) mContext.getResources().getDimension(
					R.dimen.thumb_image_width);
			height = (int) mContext.getResources().getDimension(
					R.dimen.thumb_image_height);
			// 0 means no background resource.
			TypedArray typedArray = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = typedArray.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
			typedArray.recycle();
		}

		@Override
		public int getCount() {
			return bitmaps.size();
		}

		@Override
		public Object getItem(int position) {
			return bitmaps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call builds a new ImageView at the thumbnail size with the styled Gallery item
			// background; the size check leaves the image empty if the list has been emptied.
			ImageView imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setBackgroundResource(mGalleryItemBackground);
			Gallery.LayoutParams params = new Gallery.LayoutParams(width, height);
			imageView.setLayoutParams(params);
			Bitmap bitmap = null;
			if (bitmaps.size() > 0) {
				bitmap = (Bitmap) bitmaps.get(position).get("image");
			}
			imageView.setImageBitmap(bitmap);
			return imageView;
		}

		/**
		 * Resource id of the theme's Gallery item background, read once in the constructor and
		 * applied to every thumbnail.
		 */
		int mGalleryItemBackground;
	}

}
