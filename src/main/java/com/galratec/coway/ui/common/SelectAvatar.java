/*
 * Lets the user pick a picture from the gallery or take one with the camera, and turns the result
 * into a Bitmap. SelectDialog launches the request, and the hosting activity must pass its result
 * to ActivityResult on the same instance, because mCode decides how the result is read. Avatar
 * mode leaves both steps to CropUtil and shrinks the result to 50 by 50. Otherwise a gallery file
 * is decoded to screen size and a camera bitmap is resampled.
 */
package com.galratec.coway.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.galratec.coway.R;
import com.galratec.coway.ui.crop.CropUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 选择图片类（打开相机或相册选择图片，同时处理裁剪问题）
 */
public class SelectAvatar {
	/**
	 * 1 (AVATAR) goes through CropUtil; any other value uses the system pick and capture intents.
	 */
	private int mCode = AVATAR;
	private CropUtil cropUtil;
	public static final int AVATAR = 1;// 上传头像
	public static final int FULL_PHOTO = 2;// 上传大图
	/**
	 * Must be an Activity whenever a request is started or a gallery result is read, since those
	 * paths cast it.
	 */
	private Context mContext;
	/**
	 * Request codes for the non-avatar intents; ActivityResult matches on these.
	 */
	public static final int CHOOSE_IMAGE_GALLARY = 1;// 图片
	public static final int CHOOSE_IMAGE_PHOTO = 2;// 拍照
	public static final int PHOTO_PICKED_WITH_DATA = 3;// 结果

	public SelectAvatar(Context com) {
		mContext = com;
		cropUtil = new CropUtil(com);
	}

	/**
	 * 带参数的构造函数
	 * 
	 * @param com
	 *            调用者
	 * @param code
	 *            AVATAR 为上传头像，FULL_PHOTO为上传大图
	 */
	public SelectAvatar(Context com, int code) {
		mContext = com;
		mCode = code;
		cropUtil = new CropUtil(com);
	}

	// 提供选项，让用户选择拍照、或选择图库
	public void SelectDialog() {
		// Item order fixes the click index: 0 is the gallery and 1 the camera.
		final String[] items = { mContext.getString(R.string.photos), // "图库"
				mContext.getString(R.string.camera) };// "拍照"

		String title;

		if (mCode == AVATAR) {
			title = mContext.getString(R.string.select_photo_source); // 选择图片来源
		} else {
			title = mContext.getString(R.string.modify_photo);// 更换图片
		}

		new AlertDialog.Builder(mContext).setTitle(title).setIcon(R.drawable.ic_dialog_menu_generic)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:// 从图库选择
							if (mCode == AVATAR) {// 头像
								cropUtil.onPickFromGalleryChosen();
							} else {// 大图
								Intent picture = new Intent(Intent.ACTION_PICK,
										android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								((Activity) mContext).startActivityForResult(picture, CHOOSE_IMAGE_GALLARY);
							}
							break;
						case 1:// 拍照
							if (mCode == AVATAR) {// 头像
								cropUtil.onTakePhotoChosen();
							} else {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								((Activity) mContext).startActivityForResult(intent, CHOOSE_IMAGE_PHOTO);
							}
							break;
						default:
							break;
						}
					}
				}).create().show();

	}

	public Bitmap ActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap photoBitmap = null;
		if (mCode == AVATAR) {
			photoBitmap = cropUtil.onActivityResult(requestCode, resultCode, data);
			if (photoBitmap != null) {
				int length = 50;
				photoBitmap = ThumbnailUtils.extractThumbnail(photoBitmap, length, length);
			}
		} else {
			// A cancelled request, a result without data or an unknown request code all yield
			// null.
			if (resultCode == Activity.RESULT_OK && data != null) {
				switch (requestCode) {
				case CHOOSE_IMAGE_GALLARY:
					photoBitmap = getFullPhoto(data);
					break;
				case CHOOSE_IMAGE_PHOTO:
					// Reads the picture from the Bitmap held in the intent's data extra.
					photoBitmap = thumbnailPicture(data.<Bitmap> getParcelableExtra("data"));
					break;
				}
			}
		}

		return photoBitmap;
	}

	private Bitmap getFullPhoto(Intent data) {
		Uri selectedImage = data.getData();
		// Finds the chosen image's file path through the media store's DATA column, then decodes
		// it within the screen's pixel size.
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = mContext.getContentResolver().query(selectedImage, filePathColumn, null, null,
				null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();

		Window window = ((Activity) mContext).getWindow();
		WindowManager wm = window.getWindowManager();

		Display display = wm.getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		return ImageTool.imageFilePathToBitmap(mContext, picturePath, width, height);
	}

	public String bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// Base64.DEFAULT wraps lines, so the string contains line breaks.
		String str = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	private Bitmap thumbnailPicture(Bitmap picture) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		// 不显示，只量尺寸
		options.inJustDecodeBounds = true;
		ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
		// With inJustDecodeBounds set, decoding only fills outWidth and outHeight with the
		// bitmap's own size.
		picture.compress(Bitmap.CompressFormat.JPEG, 50, baos3);
		BitmapFactory.decodeByteArray(baos3.toByteArray(), 0, baos3.toByteArray().length, options);

		// 获取窗口大小
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int cal = 1;
		// Halves the measured size while both halves still reach the screen size, adding one per
		// halving to a start of 1. A 2000 by 4000 bitmap on a 480 by 800 screen halves twice,
		// giving 3.
		while ((options.outWidth / 2 >= width) && (options.outHeight / 2 >= height)) {
			options.outWidth /= 2;
			options.outHeight /= 2;
			cal++;
		}

		// 计算调整比例
		options.inSampleSize = cal;

		// 真正的读取图片
		options.inJustDecodeBounds = false;
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
		// The real decode re-encodes at full JPEG quality and applies the sample size found above.
		picture.compress(Bitmap.CompressFormat.JPEG, 100, baos2);

		return BitmapFactory.decodeByteArray(baos2.toByteArray(), 0, baos2.toByteArray().length, options);
	}
}
